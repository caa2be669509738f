/*
 * Drag source on top of DoubleClickDragSource that carries any payload object; the payload is
 * fixed at construction and getPayload returns it as given.
 */
package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.remote.gui.echo2.DoubleClickDragSource;

import nextapp.echo2.app.Component;

public class LinkDragSource extends DoubleClickDragSource {

	private Object payload;
	
	public LinkDragSource( Component component, Object payload) {
		super( component );
		this.payload = payload;
	}
	
	public Object getPayload() {
		return payload;
	}
	
}
