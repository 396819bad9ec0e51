/*
 * Keeps pending commands in a shared first-in, first-out list. add appends at the tail, while
 * getContent, getType and delete all work on the head at index 0. Callers read the head, act on
 * it, then call delete to move on, and the head getters return null on an empty queue instead of
 * throwing.
 */
package net.f425.android.partner.saya;

import java.util.ArrayList;

public class CommandQueue {
    // ユーザー入力やレコメンドなどを受け入れるコマンドを格納するキュー（先着順）
    // コマンドのキューは0番目が優先順位が最も高くなる。0番目を実行して、その都度削除する
    protected ArrayList<Command> queue = new ArrayList<Command>();
	public static CommandQueue instance;

	CommandQueue(){
		instance = this;
	}
	
	public synchronized static CommandQueue getInstance(){
		if(instance == null){
			instance = new CommandQueue();
		}
		return instance;
	}
	
	/**
     * キュー格納の処理を行う。
     */
    public void add(String content, String type) {
    	Command command = new Command(content,type);
    	this.queue.add(command);
    }
    
    /**
     * キュー削除の処理を行う。
     */
    public void delete() {
        // Does nothing on an empty queue, so a call there does not throw.
        if (!isEmpty()) {
        	this.queue.remove(0);
        }
    }
    
    /**
     * キュー全削除の処理を行う。
     */
    public void clear(){
    	while(!isEmpty()){
    		this.delete();
    	}
    }
	
	/**
     * 先頭のコマンドの内容を返す。なければnull。
     */
    public String getContent() {
        return isEmpty() ? null : this.queue.get(0).content;
    }
    
    /**
     * 先頭のコマンドのタイプを返す。なければnull。
     */
    public String getType() {
        return isEmpty() ? null : this.queue.get(0).type;
    }
    
    /**
     * 最後尾のコマンドのタイプを返す。
     * @return 最後尾のコマンドタイプ。なければnull。
     */
    public String getLastType() {
    	// Reads the newest command without removing anything.
    	return isEmpty() ? null : this.queue.get(this.queue.size()-1).type;
    }
    

    /**
     * キューに格納されたコマンドの数を返す。
     */
    public int size() {
        return this.queue.size();
    }
    
    public boolean isEmpty() {
        return this.queue.isEmpty();
    }
    
}
