package notificationsupport;

/**
 * Accepts the hex colours that Color.parseColor takes: #RRGGBB and #AARRGGBB.
 */
public class ColorValidator {
	public static boolean isHexColor(String color) {
		// matches checks the whole string; the leading # is required and the short #RGB form is
		// rejected.
		return color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
	}
}
