/**
 * Grid item of type 1 whose level triggerType1 compares with the caller's level.
 */
public final class LevelItem extends GridItem {

	public int level;

	public LevelItem() {
	}

	public LevelItem(int span, boolean active, int level) {
		super(1, span, active);
		this.level = level;
	}

	/**
	 * The label is text 179 with XXXX replaced by the level.
	 */
	public final String getLabel() {
		String template = new String(GameCanvas.texts[179]);
		String ref = "" + this.level;
		String out = template;
		String marker = "XXXX";
		int pos = out.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(out, marker, ref);
		}
		return out;
	}
}
