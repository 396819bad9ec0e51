/*
 * Screen that takes a name and a message and queues them as a JSON command for the database-server
 * interface. onCreate loads the layout, binds the two text fields, then sets three click
 * listeners. A tap on the message field toggles a flag and hides the keyboard on every second tap.
 * The close button just finishes. The send button checks both fields, queues the command, shows a
 * toast and closes this screen together with the main settings screen.
 */
package net.f425.android.partner.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import net.f425.android.partner.R;
import net.f425.android.partner.saya.DatabaseServerInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お問い合わせ画面
 */
public class Inquiry extends AppCompatActivity {

    /**
     * Flips on each tap of the message field; true means the next tap hides the keyboard.
     */
    private boolean        content_focus = false;
    /**
     * Holds this activity so the anonymous listeners can use it as a Context, since inside them
     * `this` is the listener.
     */
    private Inquiry        instance;

    // Widgets
    private EditText       name_edit;
    private EditText       content_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inquiry);

        Log.d("onCreate", "hoge");

        instance = this;

        // findViews must run first, because the listeners set up next dereference name_edit and
        // content_edit.
        findViews();
        setClickListener();
    }

    // WidgetをID指定で参照する
    private void findViews() {
        name_edit = (EditText) findViewById(R.id.inquiry_name);
        content_edit = (EditText) findViewById(R.id.inquiry_content);
    }

    // ClickListenerを設定する
    private void setClickListener() {

        content_edit.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view){
                // First tap: false becomes true and the keyboard stays. Second tap: true becomes
                // false and the keyboard is hidden. The cycle then repeats.
                if(content_focus){
                    content_focus = false;

                    // Hide Keyboard
                    InputMethodManager imm = (InputMethodManager)instance.getSystemService(INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    content_focus = true;
                }
            }
        });

        View close_button = findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view){
                Inquiry.this.finish();
            }
        });

        View enter_button = findViewById(R.id.inquiry_button);
        enter_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String name = name_edit.getText().toString();
                String content = content_edit.getText().toString();

                // Only an exactly empty string is rejected, so a name of a single space passes
                // this check.
                if (!name.equals("") && !content.equals("")) {
                    try {
                        // Payload shape is {"name": ..., "content": ...}, queued below under the
                        // command type "inquiry".
                        JSONObject inquiry = new JSONObject();
                        inquiry.put("name", name);
                        inquiry.put("content", content);

                        DatabaseServerInterface DSI = DatabaseServerInterface.getInstance();
                        DSI.addCommand(inquiry.toString(), "inquiry");

                        // The success toast is shown as soon as addCommand returns; nothing here
                        // waits for a server reply.
                        Toast.makeText(instance, "お問い合わせは正常に送信されました。" , Toast.LENGTH_LONG).show();

                        // Also closes the main settings screen through its static instance, so
                        // both screens close together.
                        MainPreference main = MainPreference.getInstance();
                        main.finish();

                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(instance, "送信途中にエラーが発生しました。" , Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(instance, "入力内容に誤りがあります。" , Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
