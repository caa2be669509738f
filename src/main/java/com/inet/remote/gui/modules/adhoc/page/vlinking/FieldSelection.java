/*
 * Holds one field together with the table highlight passed with it. set replaces both at once,
 * clear resets both, and hasField looks only at the field.
 */
package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.model.FieldVO;

public class FieldSelection {
	private FieldVO field = null;
	private JoinHighlight table = null;

	public boolean hasField() {
		return field != null;
	}

	public FieldVO getField() {
		return field;
	}

	public JoinHighlight getTable() {
		return table;
	}
	
	public void set(FieldVO field, JoinHighlight table) {
		this.field = field;
		this.table = table;
	}
	
	public void clear() {
		field = null;
		table = null;
	}
}
