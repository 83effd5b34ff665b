/*
 * Drives an on-screen PIN keypad. It wires twelve buttons to one click handler and turns each
 * click into a synthesized key-up event for the given key listener. When the trusted-device store
 * enables random keys, the ten digit labels are shuffled once at construction. Digits are read
 * from the button's label rather than its id, so a shuffled layout still sends the digit shown,
 * while delete and back are matched by id.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import res.ViewIds;

import antitheft2.TrustedDeviceStore;

public class KeypadController implements View.OnClickListener
{
    public View rootView = null;
    public View.OnKeyListener keyListener = null;
    /**
     * The first ten ids must be the digit buttons, since shuffleDigits relabels buttonIds[0] to
     * buttonIds[9]; the last two are delete and back.
     */
    public int[] buttonIds = {ViewIds.keypad0
            , ViewIds.keypad1
            , ViewIds.keypad2
            , ViewIds.keypad3
            , ViewIds.keypad4
            , ViewIds.keypad5
            , ViewIds.keypad6
            , ViewIds.keypad7
            , ViewIds.keypad8
            , ViewIds.keypad9
            , ViewIds.keypadDelete
            , ViewIds.keypadBack
    };

    public KeypadController(View root, View.OnKeyListener listener)
    {
        // With a null root, nothing is wired and rootView stays null.
        if (root != null) {
            rootView = root;
            keyListener = listener;

            if (TrustedDeviceStore.getInstance().isRandomKeysEnabled()) {
                shuffleDigits();
            }

            for (int id: buttonIds) {
                View view = rootView.findViewById(id);
                if (view != null) {
                    view.setOnClickListener(this);
                    view.setHapticFeedbackEnabled(true);
                    view.setSoundEffectsEnabled(true);
                }
            }
        }
    }

    public final void shuffleDigits() {
        List<String> numbers = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        // Arrays.asList is fixed-size but allows set, so the shuffle works in place; the keypad0
        // button might end up labelled "7".
        Collections.shuffle(numbers);
        for(int i = 0; i < 10; i++) {
            // The cast requires each digit id to belong to a Button.
            Button view = (Button)rootView.findViewById(buttonIds[i]);
            if (view != null){
                view.setText(numbers.get(i));
            }

        }
    }

    /**
     * Applies to all twelve buttons, delete and back included.
     */
    public void setKeypadEnabled(boolean enabled){
        for (int id: buttonIds) {
            View view = rootView.findViewById(id);
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int keyCode = KeyEvent.KEYCODE_UNKNOWN;
        if (v.getId() == ViewIds.keypadDelete) {
            keyCode = KeyEvent.KEYCODE_DEL;
        } else if (v.getId() == ViewIds.keypadBack) {
            keyCode = KeyEvent.KEYCODE_BACK;
        } else {
            // The label decides the key; a label outside "0" to "9" leaves KEYCODE_UNKNOWN.
            String textEntered = ((Button) v).getText().toString();
            switch (textEntered) {
                case "0":keyCode = KeyEvent.KEYCODE_0; break;
                case "1":keyCode = KeyEvent.KEYCODE_1; break;
                case "2":keyCode = KeyEvent.KEYCODE_2; break;
                case "3":keyCode = KeyEvent.KEYCODE_3; break;
                case "4":keyCode = KeyEvent.KEYCODE_4; break;
                case "5":keyCode = KeyEvent.KEYCODE_5; break;
                case "6":keyCode = KeyEvent.KEYCODE_6; break;
                case "7":keyCode = KeyEvent.KEYCODE_7; break;
                case "8":keyCode = KeyEvent.KEYCODE_8; break;
                case "9":keyCode = KeyEvent.KEYCODE_9; break;
            }
        }
        // Only an ACTION_UP event is sent, with rootView passed as the view.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        keyListener.onKey(rootView, keyCode, event);
    }
}
