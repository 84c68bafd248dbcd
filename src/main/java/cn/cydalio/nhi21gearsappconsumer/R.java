package cn.cydalio.nhi21gearsappconsumer;

/**
 * Wrapper class for Android's resource binding mechanism.
 */

final public class R {

	final public static class xml {
		final public static int accessory_cc = 0x7f040000;
	}

	final public static class styleable {
	}

	final public static class style {
	}

	final public static class string {
		final public static int app_name = 0x7f090001;
	}

	final public static class layout {
	}

	final public static class integer {
	}

	final public static class id {
	}

	final public static class drawable {
	}

	final public static class dimen {
	}

	final public static class color {
	}

	final public static class bool {
	}

	final public static class attr {
	}

	final public static class anim {
	}
}
