package app.pool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ByteStream over a read-write RandomAccessFile on the given file, which close also deletes. The
 * constructor opens the file, creating it if needed. size, getPosition and seek report I/O
 * failures to ErrorLog and return -1 or do nothing instead of throwing, while read and write pass
 * IOException on to the caller.
 */
public class FileBackedStream extends ByteStream {

  protected RandomAccessFile file;
  protected File tempFile;

  public FileBackedStream(File tempFile) throws FileNotFoundException {
    this.tempFile = tempFile;
    file = new RandomAccessFile(this.tempFile, "rw");
  }

  @Override
  public void close() {
    try {
      if (file != null) {
        file.close();
      }
      if (tempFile != null) {
        // The file is closed before it is deleted. Nulling both fields afterwards makes a second
        // close do nothing; if file.close throws, they stay set and the file is not deleted.
        tempFile.delete();
      }
      file = null;
      tempFile = null;
    } catch (IOException e) {
      ErrorLog.logException(e);
    }
  }

  @Override
  public int size() {
    int i = -1;
    try {
      i = (int) file.length();
    } catch (IOException e) {
      ErrorLog.logException(e);
    }
    return i;
  }

  @Override
  public int getPosition() {
    int i = -1;
    try {
      i = (int) file.getFilePointer();
    } catch (IOException e) {
      ErrorLog.logException(e);
    }
    return i;
  }

  @Override
  public int read(byte[] buffer, int i, int j) throws IOException {
    // Returns -1 at end of file, as RandomAccessFile does.
    return file.read(buffer, i, j);
  }

  @Override
  public void seek(int i) {
    try {
      file.seek(i);
    } catch (IOException e) {
      ErrorLog.logException(e);
    }
  }

  @Override
  public void write(byte[] buffer, int i, int j) throws IOException {
    file.write(buffer, i, j);
  }
}
