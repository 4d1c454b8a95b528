package norterex;

/** How a section sorts its rows. */
public enum DisplayMode
{
	/** As added. */
	AS_IS,
	/** By title, ignoring case. */
	BY_NAME,
	/** By timestamp, newest first. */
	BY_DATE
}
