/*
 * Pairs a queued request's content with its type string.
 */
package net.f425.android.partner.saya;

public class Command {
	
	// コンテントの内容
	String content;
	//種類
	String type;
	
	Command(String content, String type){
		this.content = content;
		this.type = type;
	}

	
}
