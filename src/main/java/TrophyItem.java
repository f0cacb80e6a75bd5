/**
 * Grid item of type 15, which triggerType15 activates on the ready flag; its label copies text
 * 192.
 */
public final class TrophyItem extends GridItem {

	public TrophyItem(){};

	public TrophyItem(int span, boolean active) {
		super(15, span, active);
	}

	public final String getLabel() {
		String result;
		result = new String(GameCanvas.texts[192]);
		return result;
	}

}
