package com.zalrizo.util.defaulting.actions;

/**
 * This class implements an action which works as comment holder. This can be executed and
 * will do nothing
 *
 */
public class DefaulterComment extends DummyDefaulterAction implements IComment{
	private String comment;
	public DefaulterComment(String comment){
		this.comment = comment;
	}
	
	public String getComment(){
		return comment;
	}
	
	public void setComment(String comment){
		this.comment = comment;
	}

	public String toString(){
		// The comment is trimmed for display only; the stored text keeps its whitespace.
		return "Comment" + (comment != null ? ": \"" + comment.trim() + "\"" : "");
	}
}
