/**
 * Grid item of type 3 with no threshold, which triggerType3 activates unconditionally; its label
 * is a copy of text 181.
 */
public final class HelpItem extends GridItem {

	public HelpItem(){}

	public HelpItem(int span, boolean active) {
		super(3, span, active);
	}

	public final String getLabel() {
		String result;
		result = new String(GameCanvas.texts[181]);
		return result;
	}

}
