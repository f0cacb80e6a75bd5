/**
 * Grid item whose table entry text comes from shared game text data.
 */
public final class TextTable extends GridItem {
	
	public TextTable(){}
	
	public TextTable(int span, boolean active) {
		super(2,span,active);		
	}
	
	public final String getTableEntry() {
		// Builds a new String from slot 180 on each call.
		return new String(GameCanvas.textData[180]);
	}
}
