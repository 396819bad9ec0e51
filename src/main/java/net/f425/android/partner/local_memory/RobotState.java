/*
 * Tracks the robot's current activity as one of five integer codes and mirrors every change to
 * HitomiFragment. One shared instance is reached through getInstance, and both constructors
 * register themselves as that instance before setting the starting state.
 */
package net.f425.android.partner.local_memory;

import net.f425.android.partner.fragment.HitomiFragment;

public class RobotState {

    public final static int STAND_BY = 0;
    public final static int SPEAKING = 1;
    public final static int SLEEPING = 2;
    public final static int LISTENING= 3;
    public final static int THINKING = 4;
    public static RobotState instance;
    private int state;
    /**
     * Indexed by the state codes above, so stateName[THINKING] is "Thinking".
     */
    public final static String[] stateName = {"Stand-by",
                                              "Speaking",
                                              "Sleeping",
                                              "Listening",
                                              "Thinking"};
    
    private HitomiFragment hitomiFragment;

	RobotState(){
        instance = this;
        this.hitomiFragment = HitomiFragment.getInstance();
		setState(STAND_BY);
	}
	
	RobotState(int state_type){
        instance = this;
	    this.hitomiFragment = HitomiFragment.getInstance();
		setState(state_type);
	}
	
	public synchronized static RobotState getInstance(){
		if(instance == null){
			instance = new RobotState();
		}
		return instance;
	}
	
	/**
	 * Stand-by[0] or Speaking[1] or Sleeping[2] or Listening[3] or Thinking[4] <br>
	 * @param state_type
	 */
	public void setState(int state_type){
        this.state = state_type;
		// The fragment reference is taken once at construction, so every later change goes to that
		// same fragment.
		hitomiFragment.setState(state_type);
	}
	
	public int getState(){
		return this.state;
	}
	
}
