/*
 * Embeddable RGB colour stored as three nullable Integer components, with preset constants and a
 * parser for six-digit hex strings.
 */
package z9.om;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;

/**
 * An RGB colour, each component 0-255. The constants are shared: copy them with the copy constructor before use.
 */
@Embeddable
@XmlType(name = "Color", namespace = "z9security.com")
public class Color {
	/**
	 * These are mutable shared instances: a setter call on one changes it for every user.
	 */
	public static final Color RED = new Color(255, 0, 0);
	public static final Color GREEN = new Color(0, 255, 0);
	public static final Color BLUE = new Color(0, 0, 255);
	public static final Color MAGENTA = new Color(255, 0, 255);
	public static final Color CYAN = new Color(0, 255, 255);
	public static final Color YELLOW = new Color(255, 255, 0);

	private Integer red;
	private Integer green;
	private Integer blue;

	/**
	 * Leaves all components null; JPA and JAXB need this no-argument constructor to instantiate
	 * the class.
	 */
	public Color() {
	}

	public Color(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public Color(@NonNull Color src) {
		// Unboxes the source's Integers, so a source with a null component throws
		// NullPointerException.
		this(src.red, src.green, src.blue);
	}

	/**
	 * Parses "#RRGGBB" (the '#' is optional).
	 * @throws IllegalArgumentException for any other form
	 */
	public static Color parseHtmlColorString(@NonNull String s) {
		// Only a leading '#' is removed; surrounding whitespace or a three-digit form fails the
		// check below.
		final String hex = s.startsWith("#") ? s.substring(1) : s;
		if (!hex.matches("[0-9a-fA-F]{6}")) {
			throw new IllegalArgumentException("Not an HTML colour: " + s);
		}
		final int rgb = Integer.parseInt(hex, 16);
		// Example: "#1A2B3C" parses to 0x1A2B3C; shifting right by 16 gives 26, bits 8-15 give 43,
		// and the low byte gives 60. Six digits keep the value under 2^24, so the red component
		// needs no mask.
		return new Color(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
	}

	@XmlAttribute
	public Integer getRed() { return red; }
	public void setRed(Integer red) { this.red = red; }

	@XmlAttribute
	public Integer getGreen() { return green; }
	public void setGreen(Integer green) { this.green = green; }

	@XmlAttribute
	public Integer getBlue() { return blue; }
	public void setBlue(Integer blue) { this.blue = blue; }
}
