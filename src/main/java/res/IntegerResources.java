package res;

/**
 * Integer IDs; each must equal the ID in the packaged resources.
 */
public abstract class IntegerResources {

	public static int configValue = 2131230748;
}
