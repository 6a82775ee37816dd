/*
 * A Document that also carries the body text; setContent returns this so it chains with the
 * inherited setters.
 */
package com.syvolin.model;

public class DocumentDetail extends Document {
	public DocumentDetail(String id, String author, String title,String description) {
		super(id,author,title,description);
	}

	public DocumentDetail setContent(String content){
		this.content = content;
		return this;
	}
	
	public String getContent(){
		return this.content;
	}
	
	private String content;
}
