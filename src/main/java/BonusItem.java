/**
 * Grid item of type 13 holding a bonus threshold, which SlotGrid.triggerType13 compares with a
 * score.
 */
public final class BonusItem extends GridItem {

	public int bonus;

	public BonusItem(){};

	public BonusItem(int span, boolean active, int bonus) {
		super(13, span, active);
		this.bonus = bonus;
	}

	/**
	 * The label is text 190 with XXXX replaced by the bonus; it is unchanged if the marker is
	 * absent.
	 */
	public final String getLabel() {
		String template = new String(GameCanvas.texts[190]);
		String ref = "" + this.bonus;
		String out = template;
		String marker = "XXXX";
		int pos = out.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(out, marker, ref);
		}
		return out;
	}

}
