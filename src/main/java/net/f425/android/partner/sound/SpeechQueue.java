/*
 * Keeps pending utterances in order in a list whose head is index 0. add appends at the tail.
 * delete, getContent and getType act on the head, and getLastType reads the tail. The getters
 * return null when the queue is empty, and delete then does nothing. getNotification returns the
 * index of the first item typed "notification", so types [Simple, notification] give 1, and none
 * gives -1.
 */
package net.f425.android.partner.sound;

import java.util.ArrayList;

public class SpeechQueue{
    protected ArrayList<Speech> queue = new ArrayList<>();
    public static SpeechQueue instance;

    SpeechQueue(){
        // Each construction replaces the shared instance, so getInstance returns the most recently
        // built queue.
        instance = this;
    }

    public static synchronized SpeechQueue getInstance(){
        if (instance == null){
            instance = new SpeechQueue();
        }

        return instance;
    }

    public void add(String _content, String _type){
        Speech speech = new Speech(_content, _type);
        queue.add(speech);
    }


    public void delete(){
        if(!isEmpty()) {
            queue.remove(0);
        }
    }

    public void clear(){
        while(!isEmpty()) {
            queue.remove(0);
        }
    }


    public String getContent(){
        return (!isEmpty())? queue.get(0).content:null;
    }


    public String getType(){
        return (!isEmpty())? queue.get(0).type:null;
    }

    public String getLastType(){
        return (!isEmpty())? queue.get(queue.size()-1).type:null;
    }

    public int size(){
        return queue.size();
    }


    public boolean isEmpty(){
        return queue.isEmpty();
    }


    public int getNotification(){
        int size = queue.size();
        int i;
        for(i=0;i<size;i++){
            if(queue.get(i).type.equals("notification")){
                break;
            }
        }
        return (i<size)? i:-1;
    }

    public ArrayList<Speech> getQueue(){
        // Returns the backing list itself, so callers can change the queue through it.
        return queue;
    }
}
