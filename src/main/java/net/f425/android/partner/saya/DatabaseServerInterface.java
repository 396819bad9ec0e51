/*
 * Queues requests for a remote server and sends them one at a time, then turns the replies into
 * speech, settings and UI updates. runDSI starts a single-thread scheduler that checks the
 * CommandQueue every 500 ms and, if it is not empty, posts sendCommand onto the Handler's thread.
 * sendCommand reads the head command's type and picks a request method by that type; the isAsking
 * flag blocks further sends until a reply handler below deletes the head command and clears the
 * flag. setInstance must run before speech or command traffic, because SM and RS are only assigned
 * there.
 */
package net.f425.android.partner.saya;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.f425.android.partner.activity.MainActivity;
import net.f425.android.partner.fragment.HitomiFragment;
import net.f425.android.partner.local_memory.RobotState;
import net.f425.android.partner.sound.SoundManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseServerInterface
{
    /**
     * Pending requests; the reply handlers call CQ.delete() once a reply has been handled, which
     * lets the next command through.
     */
    private CommandQueue CQ; //コマンド

    /**
     * A Handler built with no Looper argument binds to the thread that creates this object, so
     * sendCommand runs there and not on the scheduler thread.
     */
    private Handler handler = new Handler();
    private ScheduledExecutorService service;

    /**
     * The constructor also writes this field, so constructing directly replaces whatever
     * getInstance returned before.
     */
    public static DatabaseServerInterface instance;
    private MainActivity activity;
    private SoundManager SM;
    private RobotState RS;
    private HitomiFragment hitomiFragment;

    private String SayaUrl;
    private String IDUrl;
    private String VersionUrl;
    private String InfoUrl;
    private String UpdateInfoUrl;
    private String DebugUrl;
    private String NewsLogUrl;
    private String NewsTabUrl;
    private String EvaluateUrl;
    private String LevelUrl;
    private String InquiryUrl;
    /**
     * Stays null until setID runs, so requests sent before that carry null as the ID parameter.
     */
    private String ID;

    private final String os_name = "Android";


    /**
     * Only read by sendCommand, where a null value makes it give up and reset isAsking.
     */
    private String last_type;
    /**
     * Null until setInputMode is called; it is passed as the last parameter of talk and command
     * requests.
     */
    private String input_mode;
    /**
     * True while one request is in flight; while it is set, sendCommand does nothing.
     */
    private boolean isAsking = false;


    DatabaseServerInterface()
    {
        instance = this;
        this.activity = MainActivity.getInstance();
        // The server addresses are settings (system properties), defaulting to the fixed ones.
        String host = System.getProperty("saya_host", "http://203.0.113.10");
        // The test host feeds only DebugUrl; every other address is built on the main host.
        String test_host = System.getProperty("saya_test_host", "http://192.168.11.6");
        this.SayaUrl = host + "/studio/saya/SAYA_VPS/SAYA_JSON2.php";
        this.IDUrl = host + "/studio/saya/SAYA_VPS/database/NewAccount.php";
        this.VersionUrl = host + "/studio/saya/SAYA_VPS/background/version.php";
        this.InfoUrl = host + "/studio/saya/SAYA_VPS/background/GetUserInfo.php";
        this.UpdateInfoUrl = host + "/studio/saya/SAYA_VPS/background/UpdateUserInfo.php";
        this.DebugUrl = test_host + "/test/CommuTest.php";
        this.NewsLogUrl = host + "/studio/saya/SAYA_VPS/language/news/NewsLog.php";
        this.NewsTabUrl = host + "/studio/saya/SAYA_VPS/language/news/NewsTab.php";
        this.EvaluateUrl = host + "/studio/saya/SAYA_VPS/background/UtteranceEvaluation.php";
        this.LevelUrl = host + "/studio/saya/SAYA_VPS/background/UserLevel.php";
        this.InquiryUrl = host + "/studio/saya/SAYA_VPS/background/Inquiry.php";

        this.CQ = new CommandQueue();
    }


    public static synchronized DatabaseServerInterface getInstance(){
        if ( null == instance ){
            instance = new DatabaseServerInterface();
        }
        return instance;
    }

    /**
     * Must be called after the sound, state and fragment singletons exist; addCommand, the talk
     * and command requests and makeAnswer dereference SM, RS and hitomiFragment.
     */
    public void setInstance()
    {
        SM = SoundManager.getInstance();
        RS = RobotState.getInstance();
        hitomiFragment = HitomiFragment.getInstance();
        return;
    }



    /* ------ Thread ------ */

    //speechのCQ追加
    //CQにコマンドがあるか確認
    //要求したことがあるか確認
    //コマンドを要求
    //CQからコマンド削除
    public void runDSI()
    {
        service = Executors.newSingleThreadScheduledExecutor();
        // The first check runs at once (delay 0) and then every 500 ms, until stopDSI shuts the
        // executor down.
        service.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                // The check runs on the scheduler thread, but the send itself is posted to the
                // Handler's thread.
                if(!CQ.isEmpty())
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run(){
                            sendCommand();
                        }
                    });
                }
            }
        }, 0, 500, TimeUnit.MILLISECONDS);

    }

    /**
     * Requires runDSI to have been called first, since service is null otherwise.
     */
    public void stopDSI()
    {
        service.shutdown();
        service = null;
        CQ.clear();
    }


    public void addCommand(String content,String type)
    {
        // An empty "speak" command sends nothing and returns the robot to STAND_BY. Any other
        // content or type is queued. A null type throws here.
        if( type.equals("speak") && content.length() == 0 )
        {
            RS.setState(RobotState.STAND_BY);
        }else
        {
            this.CQ.add(content,type);
            Log.d("added command",content + ", " + type);
        }
    }


    public void setAsking(boolean flag)
    {
        this.isAsking = flag;
    }

    /**
     * Silent takes priority over text, so setInputMode(true, true) gives "Silent", and (false,
     * false) gives "Sound".
     */
    public void setInputMode(boolean silent_flag,boolean text_flag)
    {
        if(silent_flag) this.input_mode = "Silent";
        else if(text_flag) this.input_mode = "Text";
        else this.input_mode = "Sound";
    }

    public void clearCQ(){ this.CQ.clear(); }

    private void sendCommand()
    {
        // Returns at once while a reply is still pending; the next 500 ms tick tries again.
        if(!isAsking)
        {
            isAsking = true;

            last_type = CQ.getType();

            if( last_type  == null )
            {
                Log.d("last_type", "null");
                // Resets the flag so that later ticks can still dispatch.
                isAsking = false;
                return;
            }

            String content = CQ.getContent();
            Log.d("command type : ", last_type );
            Log.d("command content : ", content );

            // Any type not listed falls into default and is sent as ordinary speech.
            switch ( last_type )
            {
                case "test":
                    askTest2Database();
                    break;
                case "speak":
                    ask2Database(content);
                    break;
                case "command":
                    askCommand2Database(content);
                    break;
                case "id":
                    askID2Database();
                    break;
                case "version":
                    askVersion2Database(content);
                    break;
                case "info":
                    askInfo2Database();
                    break;
                case "update_info":
                    updateInfo2Database(content);
                    break;
                case "news_log":
                    sendNewsLog2Database(content);
                    break;
                case "news_list":
                    askNewsList2Database();
                    break;
                case "evaluation":
                    sendEvaluation2Database(content);
                    break;
                case "level":
                    askLevel2Database();
                    break;
                case "inquiry":
                    sendInquiry2Database(content);
                    break;
                default:
                    ask2Database(content);
                    break;
            }
        }
    }




    /* ------ to database ------*/

    private void askTest2Database()
    {
        try{
            Async4Database saya = new Async4Database(this.SayaUrl, "test");
            String[] params = {};
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void ask2Database(String speech)
    {
        try{
            RS.setState(RobotState.THINKING);
            Async4Database saya = new Async4Database(this.SayaUrl, "talk");
            // Parameter order is speech, ID, command, OS name, input mode. Speech requests leave
            // the command slot empty, and askCommand2Database leaves the speech slot empty.
            String[] params = { speech , this.ID , "" , os_name , this.input_mode };
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void askID2Database()
    {
        try{
            Async4Database saya = new Async4Database(this.IDUrl, "id");
            String[] params = {};
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void askCommand2Database(String command)
    {
        try{
            RS.setState(RobotState.THINKING);
            Async4Database saya = new Async4Database(this.SayaUrl, "command");
            // Only the "STORY" command sends a fixed OS string in the fourth slot instead of
            // os_name.
            if(command.equals("STORY"))
            {
                String[] params = { "" , this.ID , command , "iOS" , this.input_mode};
                saya.execute(params);
            }else
            {
                String[] params = { "" , this.ID , command , this.os_name , this.input_mode};
                saya.execute(params);
            }
        }catch (Exception e) { this.isAsking = false; }
    }

    private void askVersion2Database(String version)
    {
        try{
            Async4Database saya = new Async4Database(this.VersionUrl, "version");
            String[] params = { version };
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void askInfo2Database()
    {
        try{
            Async4Database saya = new Async4Database(this.InfoUrl, "info");
            String[] params = { this.ID };
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void updateInfo2Database(String info)
    {
        try{
            Async4Database saya = new Async4Database(this.UpdateInfoUrl, "update_info");
            String[] params = { this.ID , info };
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void sendNewsLog2Database(String news_id)
    {
        try{
            Async4Database saya = new Async4Database(this.NewsLogUrl, "news_log");
            String opened_flag = "1";
            // The opened flag is always "1".
            String[] params = { this.ID , news_id , opened_flag};
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void askNewsList2Database()
    {
        try{
            Async4Database saya = new Async4Database(this.NewsTabUrl, "news_list");
            String[] params = { this.ID };
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    /**
     * Unlike the private senders, this one ignores isAsking and the queue, and on failure it only
     * prints the stack trace.
     */
    public void askNewsList2DatabaseAnotherThread()
    {
        try
        {
            Log.d("news list asking","in another thread");
            Async4Database saya = new Async4Database(this.NewsTabUrl, "news_list");
            String[] params = { this.ID };
            saya.execute(params);
        }catch (Exception e) { e.printStackTrace(); }
    }

    private void sendEvaluation2Database(String evaluation)
    {
        try{
            Async4Database saya = new Async4Database(this.EvaluateUrl, "evaluation");
            String[] params = { this.ID, evaluation };
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void askLevel2Database()
    {
        try {
            Async4Database saya = new Async4Database(this.LevelUrl, "level");
            String[] params = { this.ID };
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }

    private void sendInquiry2Database(String inquiry)
    {
        try{
            // The inquiry content must be a JSON object with "name" and "content" strings. A
            // missing key or bad JSON throws, and the catch below resets isAsking.
            JSONObject json = new JSONObject(inquiry);
            String name = json.getString("name");
            String content = json.getString("content");
            Log.d("name",name);
            Log.d("content",content);

            Async4Database saya = new Async4Database(this.InquiryUrl,"inquiry");
            String[] params = { this.ID , os_name, name , content};
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }



    /**
     * Sent straight away, outside the queue and the isAsking check.
     */
    public void debug2Database()
    {
        try{
            Async4Database saya = new Async4Database(this.DebugUrl,"debug");
            String[] params = { "debug" };
            saya.execute(params);
        }catch (Exception e) { this.isAsking = false; }
    }



    public String getID()
    {
        return this.ID;
    }




    /* ------ from memory ------ */


    public void makeAnswer(String result)
    {
        // If parsing fails, type stays "" and the raw reply takes the empty-type path below.
        String speech = "";
        String type = "";

        try
        {
            JSONObject json = new JSONObject(result);
            speech = json.getString("speech");
            // Removes carriage returns and line feeds so they do not reach the speech output.
            speech = speech.replaceAll("\r|\n" , "");
            type = json.getString("type");

            Log.d("speech",speech);
            Log.d("type",type);
        }catch ( JSONException e ){ e.printStackTrace(); }

        // The empty-type path, which also covers parse failures, speaks the whole raw reply split
        // at "。" and tags the last piece "End".
        if( type.equals("") )
        {
            splitSpeak(result,"。","End");
            this.CQ.delete();
            this.isAsking = false;
        }
        else
        {
            int len = speech.length();
            Log.d("len",String.valueOf(len));

            if(type.equals("News"))
            {
                // News speech is "headline;url". For example, "A;B" sets url B and speaks
                // "A、というニュースがあります". Without a ";" an error phrase is spoken instead.
                String[] spl = speech.split(";", 0);
                if (spl.length > 1)
                {
                    SM.setNewsUrl(spl[1], "");
                    splitSpeak(spl[0] + "、というニュースがあります", "。", type);
                } else
                    SM.addSpeech("ニュースが見れないよ", "error");
            }else if(type.equals("ID"))
            {
                // An ID reply stores the ID and speaks nothing.
                setID(speech);
            }else if(type.equals("Story"))
            {
                activity.startOpening(speech);
            }else if(type.equals("Maintenance"))
            {
                SM.addSpeech(speech,"Sleep");
            }else if (len>30)
            {
                String [] spl = speech.split("。", 0);
                for(int i = 0; i<spl.length;i++)
                {
                    if(i == spl.length-1)
                    {
                        if( spl[i].length() > 30 )
                            splitSpeak(spl[i],"、",type);
                        else
                            SM.addSpeech(spl[i], type);
                    }else
                    {
                        if(spl[i].length() > 30 )
                            splitSpeak(spl[i],"、","Simple");
                        else
                            SM.addSpeech(spl[i], "Simple");
                    }
                }
            }else
                SM.addSpeech(speech, type);


            // Every non-empty type ends here, so the head command is removed and the next one can
            // be sent.
            this.CQ.delete();
            this.isAsking = false;

            Log.d("type", type);
        }
    }

    //tokenで区切って発話に追加(10文字未満の断片は次とまとめる)
    private void splitSpeak( String speech , String token , String type  )
    {
        String[] spl = speech.split(token,0);
        String temp = "";

        for(int i = 0; i<spl.length;i++)
        {
            if(i == spl.length-1)
            {
                SM.addSpeech( temp + spl[i] , type);
                temp = "";
            }
            else if( spl[i].length() >= 10 )
            {
                SM.addSpeech(temp + spl[i], "Simple");
                temp = "";
            } else
            {
                temp = temp + spl[i] + token;
            }
        }

        return;
    }


    /**
     * Does not touch the queue or isAsking itself; in makeAnswer the ID branch then falls through
     * to the shared delete and reset.
     */
    public void setID(String result)
    {
        this.ID = result;
        activity.writeID(result);
    }



    public void makeTestResult(boolean condition)
    {
        // On failure the command stays queued and isAsking stays true, so dispatch remains blocked
        // and only the error alert is shown.
        if( condition )
        {
            this.CQ.delete();
            this.isAsking = false;
        }else
        {
            hitomiFragment.makeErrorAlert();
        }
    }

    public void confirmVersion(String result)
    {
        this.CQ.delete();
        this.isAsking = false;
        // Only the exact string "NEW VERSION" counts as a newer version; any other reply, empty
        // included, passes false.
        if( result.equals("NEW VERSION") )
        {
            hitomiFragment.makeVersionAlert(true);
        }else
        {
            hitomiFragment.makeVersionAlert(false);
        }
    }

    public void setInfo(String result)
    {
        // The settings screen is started before the queue moves on, so the user info reply is
        // applied first.
        activity.startSetting(result);
        this.CQ.delete();
        this.isAsking = false;
    }

    public void setNewsList(String result)
    {
        activity.setNewsList(result);
        this.CQ.delete();
        this.isAsking = false;
    }

    public void setLevel(String result)
    {
        hitomiFragment.setLevel(result);
        this.CQ.delete();
        this.isAsking = false;
    }

    /**
     * Completes a request whose reply needs no further handling, releasing the queue in the same
     * way as the other handlers.
     */
    public void finishAsking()
    {
        this.CQ.delete();
        this.isAsking = false;
    }

}
