/**
 * Grid item of type 0 with no trigger; its label is text 177 itself, not a copy.
 */
public final class NoneItem extends GridItem {

	public NoneItem() {
	}

	public NoneItem(int span, boolean active) {
		super(0, span, active);
	}

	public final String getLabel() {
		return GameCanvas.texts[177];
	}

}
