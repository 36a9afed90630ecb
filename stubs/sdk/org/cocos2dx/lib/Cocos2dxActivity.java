/*
 * Stand-in for the cocos2d-x engine's activity, which the real game brings with its native
 * library. It holds only the game's one text field, an EditText as the content view, and the
 * members that Client_ZJH calls on it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

public class Cocos2dxActivity extends Activity {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editText = new EditText(this);
        setContentView(editText);
    }

    /** The input class and its flags, as the engine's edit box takes them. */
    public void setInputType(int type1, int type2) {
        editText.setInputType(type1 | type2);
    }

    /** The keyboard's action button (done, go, send, ...). */
    public void setInputBut(int type) {
        editText.setImeOptions(type);
    }

    public void setCursorText(String text) {
        editText.setHint(text);
    }

    public boolean getViewEditIsScreen() {
        return editText.isShown();
    }
}
