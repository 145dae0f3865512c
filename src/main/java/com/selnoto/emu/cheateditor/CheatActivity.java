/*
 * Shows the emulator's cheats as an expandable list of folders and lets the user toggle them, with
 * native NLoadJNI calls as the only store of cheat and folder state. buildFolders reads counts,
 * names, notes and flags from NLoadJNI into CheatFolder and Cheat objects, and CheatAdapter
 * renders them. Click listeners write each toggle straight back through NLoadJNI and set the
 * cheatsChanged or foldersChanged flags. Clearing all cheats rebuilds the adapter from a fresh
 * buildFolders call, and onDestroy reads the flags to pick its closing NLoadJNI call. A bound game
 * controller is turned into synthetic key presses for moving through the list.
 */
package com.selnoto.emu.cheateditor;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.DeviceUtils;
import com.selnoto.emu.freends.ui.TypefaceUtil;
import com.selnoto.emu.freends.ui.hitarea.ControllerBinder;
import com.selnoto.emu.freends.ui.hitarea.KeyEventFilter;
import com.selnoto.free.dsemulatorv6.R;

import java.util.ArrayList;

public class CheatActivity extends Activity implements View.OnClickListener, ControllerListener {

    /**
     * Cheats whose folder index fell outside the folder range, taken from the last buildFolders
     * call that found any; a rebuild that finds none leaves it unchanged.
     */
    ArrayList<Cheat> unassignedCheats = new ArrayList<Cheat>();
    Activity activity;
    /**
     * Set when any folder is expanded or collapsed; onDestroy acts on it only when cheatsChanged
     * is false.
     */
    private boolean foldersChanged;
    /**
     * Set when any cheat is toggled or cleared and never reset after onCreate, so later clear
     * actions also see toggles made earlier in the session.
     */
    private boolean cheatsChanged;

    /**
     * Static so CheatAdapter can pick white or black expand icons; set from
     * DeviceUtils.isTelevision in onCreate, and it also gates the clear shortcut in onKeyDown.
     */
    public static boolean tvMode = false;

    private Controller controller;
    /**
     * True while the analog stick sits past the threshold, so one tilt yields a single direction
     * press.
     */
    private boolean axisHeld;
    private KeyEventFilter keyFilter;

    /**
     * Each of these four getters returns an empty string when the native call or the String
     * conversion throws, so a bad entry still produces a row.
     */
    private final String getFolderName(int folderID) {
        try {
            return new String(NLoadJNI.tvuznhxtenumkgqxue(folderID));
        } catch (Exception e) {
            return "";
        }
    }

    private final String getFolderNote(int folderID) {
        try {
            return new String(NLoadJNI.nrlswhzjjywrqilxiy(folderID));
        } catch (Exception e) {
            return "";
        }
    }

    private final String getCheatName(int cheatID) {
        try {
            return new String(NLoadJNI.zexidbwvipyu(cheatID));
        } catch (Exception e) {
            return "";
        }
    }

    private final String getCheatNote(int cheatID) {
        try {
            return new String(NLoadJNI.txqctqvuedge(cheatID));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Rebuilds the whole folder tree from native state on every call; callers hand the result to a
     * new CheatAdapter rather than updating an old one.
     */
    private final ArrayList<CheatFolder> buildFolders() {
        ArrayList<CheatFolder> folderList = new ArrayList<CheatFolder>();
        ArrayList<Cheat> unassignedCheatList = new ArrayList<Cheat>();
        int x;
        // Each folder is inserted at its own index, so list positions 0 to folderCount-1 match
        // native folder indices one to one.
        int folderCount = NLoadJNI.sxwgvvhptqlechlgper();
        for (x = 0; x < folderCount; ++x) {
            CheatFolder c = new CheatFolder();
            c.index = x;
            c.cheats = new ArrayList<Cheat>();
            c.expanded = NLoadJNI.tlmpkdphxzrywbefrgstab(x);
            c.isAssorted = false;
            c.isMulti = NLoadJNI.xkyamuwfrokrewlwppaezbjbw(x);
            c.name = getFolderName(x);
            c.note = getFolderNote(x);
            // Folders that allow one cheat at a time get " - " plus the gm_cheats_single text
            // added to their note.
            if (!c.isMulti) {
                if (c.note == null)
                    c.note = "";
                c.note += " - "
                        + getResources().getString(R.string.gm_cheats_single);
            }
            folderList.add(x, c);
        }
        int cheatCount = NLoadJNI.etazgniqrbizx();
        for (x = 0; x < cheatCount; ++x) {
            Cheat c = new Cheat();
            c.enabled = NLoadJNI.bggoodpqstngdnu(x);
            c.name = getCheatName(x);
            c.note = getCheatNote(x);
            c.index = x;
            // A cheat whose folder index is out of range goes to the assorted list; with
            // folderCount 3, indices -1 and 3 both land there, while 2 goes into the third folder.
            int folderIndex = NLoadJNI.ruarrhfpomkdzzbp(x);
            if (folderIndex < 0 || folderIndex >= folderCount) {
                unassignedCheatList.add(c);
            } else {
                folderList.get(folderIndex).cheats.add(c);
            }
        }
        // The assorted folder is appended only when it has cheats, at position folderCount, which
        // has no native folder behind it, so its index must not be passed to native folder calls.
        if (unassignedCheatList.size() > 0) {
            //add 'assorted' folder
            x = folderCount;
            CheatFolder c = new CheatFolder();
            c.index = x;
            c.cheats = unassignedCheatList;
            c.expanded = false;
            // Marked multi so that clicking one of its cheats never disables the others.
            c.isMulti = true;
            c.isAssorted = true;
            c.name = getResources().getString(R.string.gm_cheats_assorted);
            // A null note makes CheatAdapter leave the folder's note text empty.
            c.note = null;
            folderList.add(x, c);
            unassignedCheats = unassignedCheatList;
        }
        return folderList;
    }

    /**
     * Posts to the UI thread so this can be called from any thread.
     */
    private void showToast(final String message, final int duration) {
        // Toast must be shown on the UI thread, and runOnUiThread runs the body at once when
        // already on it.
        runOnUiThread(new Runnable() {
            public void run() {
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, message, duration);
                toast.show();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // A null result from the filter means the event is swallowed and reported as handled.
        KeyEvent map = keyFilter.filter(keyEvent);
        return map != null ? super.dispatchKeyEvent(map) : true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // 返回
        if (id == R.id.btn_cheats_back) {
            finish();
        }
        // 清除
        else if (id == R.id.btn_clear_all_cheats) {
            // disable all the cheats
            int ci = 0;
            // One NLoadJNI call switches off each cheat that bggoodpqstngdnu reports as enabled.
            int cheatCount = NLoadJNI.etazgniqrbizx();
            for (ci = 0; ci < cheatCount; ++ci) {
                if (NLoadJNI.bggoodpqstngdnu(ci)) {
                    NLoadJNI.dbwwzebiluayiup(ci, false);
                    cheatsChanged = true;
                }
            }

            // Because cheatsChanged also reflects earlier toggles, this branch runs whenever
            // anything changed in this session; the button closes the screen only when nothing
            // has.
            if (cheatsChanged) {
                // retract all folders
                int folderCount = NLoadJNI.sxwgvvhptqlechlgper();
                // Folders are collapsed in native state before buildFolders runs, so
                // applyExpandState shows every rebuilt folder collapsed.
                for (int i = 0; i < folderCount; ++i) {
                    NLoadJNI.rmbihaycvgzooedwcyvdef(i, false);
                }
                // A new adapter is built instead of calling notifyDataSetChanged because the Cheat
                // objects in the old adapter still hold their previous enabled flags.
                ExpandableListView expListView = (ExpandableListView) findViewById(R.id.codeList);
                CheatAdapter cheatAdapter = new CheatAdapter(this, expListView, buildFolders());
                expListView.setAdapter(cheatAdapter);
                expListView.setGroupIndicator(null);
                cheatAdapter.applyExpandState();
            } else {
                finish();
            }
        }
        else if (id == R.id.txt_reset_all_cheat) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity = this;

        // 如果未初始化且为重建则退出
        if (!EmulatorSettings.initialized && (savedInstanceState != null)) {
            setResult(4113);
            finish();
            return;
        }

        // 主题
        tvMode = DeviceUtils.isTelevision(this);

        // 界面
        setContentView(R.layout.fragment_codes);

        // 更改字体
        ViewGroup fragmentContainer = (ViewGroup) findViewById(R.id.fra_code_root);
        Typeface typeface = TypefaceUtil.getTypeface(getApplicationContext());
        TypefaceUtil.applyTypeface(typeface, fragmentContainer);

        // 初始化
        cheatsChanged = false;
        foldersChanged = false;

        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.codeList);
        CheatAdapter cheatAdapter = new CheatAdapter(this, expListView, buildFolders());
        expListView.setAdapter(cheatAdapter);
        expListView.setGroupIndicator(null);
        // applyExpandState must follow setAdapter, since it expands or collapses groups on the
        // list view that now holds this adapter.
        cheatAdapter.applyExpandState();

        // 分组监听器
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                CheatAdapter cheatAdapter = ((CheatAdapter) parent.getExpandableListAdapter());
                CheatFolder f = (CheatFolder) cheatAdapter.getGroup(groupPosition);

                // The listener runs before the list toggles the group, so the new state is the
                // inverse of the current one; returning false lets the list perform the toggle
                // itself.
                f.expanded = !expListView.isGroupExpanded(groupPosition);
                // The assorted folder has no native folder, so its expand state lives only in the
                // CheatFolder object and is lost on a rebuild.
                if (!f.isAssorted) {
                    NLoadJNI.rmbihaycvgzooedwcyvdef(f.index, f.expanded);
                }
                foldersChanged = true;
                return false;
            }
        });

        // 子线监听器
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CheatAdapter cheatAdapter = (CheatAdapter) parent.getExpandableListAdapter();
                Cheat c = (Cheat) cheatAdapter.getChild(groupPosition, childPosition);
                CheatFolder f = (CheatFolder) cheatAdapter.getGroup(groupPosition);
                // In a folder not flagged multi, at most one cheat stays enabled. Clicking an
                // already enabled cheat still toggles it off, which leaves none enabled.
                if (!f.isMulti) {
                    //disable all others before enabling this one
                    int disabledCount = 0;
                    for (Cheat d : f.cheats) {
                        // Cheat does not override equals, so this compares object identity.
                        if (!d.equals(c) && d.enabled) {
                            d.enabled = false;
                            NLoadJNI.dbwwzebiluayiup(d.index, false);
                            ++disabledCount;
                        }
                    }
                    // The toast appears when another cheat was switched off.
                    if (disabledCount > 0) {
                        showToast(getResources().getString(R.string.gm_cheats_ondisabled), Toast.LENGTH_LONG);
                    }
                }
                c.enabled = !c.enabled;
                NLoadJNI.dbwwzebiluayiup(c.index, c.enabled);
                cheatsChanged = true;
                // Redraws the icons from the updated enabled flags; returning true marks the click
                // as handled.
                cheatAdapter.notifyDataSetChanged();

                return true;
            }
        });

        // 设置按钮
        findViewById(R.id.btn_cheats_back).setOnClickListener(this);
        findViewById(R.id.btn_clear_all_cheats).setOnClickListener(this);
        findViewById(R.id.txt_reset_all_cheat).setOnClickListener(this);

        // 控制器检测
        controller = Controller.getInstance(getApplicationContext());
        if (controller != null) {
            // The listener is registered only when ControllerBinder reports a successful bind, but
            // a non-null controller still receives pause, resume and exit either way.
            if (ControllerBinder.bindController(controller, getApplicationContext())) {
                controller.setListener(this, new Handler());
            }
        }
        axisHeld = false;

        keyFilter = KeyEventFilter.getInstance();
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            controller.exit();
        }
        // With cheatsChanged, cjxqgepptvvi gets true; with only folder changes it gets false; with
        // neither it is not called.
        if (cheatsChanged) {
            NLoadJNI.cjxqgepptvvi(true);
        } else if (foldersChanged) {
            NLoadJNI.cjxqgepptvvi(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int kc = event.getKeyCode();
        // The clear shortcut works only in TV mode and only for KEYCODE_BUTTON_X or the key at
        // currentKeyMap[1]; every other key falls through to default handling.
        if (!tvMode || !(kc == KeyEvent.KEYCODE_BUTTON_X || kc == EmulatorSettings.currentKeyMap[1])) {
            return super.onKeyDown(keyCode, event);
        }
        // disable all the cheats
        int ci = 0;
        int cheatCount = NLoadJNI.etazgniqrbizx();
        for (ci = 0; ci < cheatCount; ++ci) {
            if (NLoadJNI.bggoodpqstngdnu(ci)) {
                NLoadJNI.dbwwzebiluayiup(ci, false);
                cheatsChanged = true;
            }
        }

        if (cheatsChanged) {
            // retract all folders
            int folderCount = NLoadJNI.sxwgvvhptqlechlgper();
            for (int i = 0; i < folderCount; ++i) {
                NLoadJNI.rmbihaycvgzooedwcyvdef(i, false);
            }
            ExpandableListView expListView = (ExpandableListView) findViewById(R.id.codeList);
            CheatAdapter cheatAdapter = new CheatAdapter(this, expListView, buildFolders());
            expListView.setAdapter(cheatAdapter);
            expListView.setGroupIndicator(null);
            cheatAdapter.applyExpandState();
        }
        // Returns true even when no cheat was enabled, so in TV mode the shortcut key is always
        // consumed.
        return true;
    }

    @Override
    public void onKeyEvent(final com.bda.controller.KeyEvent bdEvent) {
        // Maps controller buttons to standard keys: A becomes Enter, the D-pad passes through, and
        // B is dispatched as Back for both down and up; other buttons are ignored.
        boolean down = (bdEvent.getAction() == KeyEvent.ACTION_DOWN);
        int kc = -1;
        switch (bdEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:    //A
                kc = KeyEvent.KEYCODE_ENTER;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:    //B
                dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            case KeyEvent.KEYCODE_DPAD_UP:    //Dpad Up
                kc = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:    //Dpad Down
                kc = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:    //Dpad Left
                kc = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:    //Dpad Right
                kc = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
        }

        // Only key-down produces a press, because sendKeyDownUpSync sends both halves itself;
        // acting on the up event as well would repeat the press.
        if (kc != -1 && down) {
            try {
                final int key = kc;
                // The synchronous Instrumentation send blocks until the event is handled and
                // cannot run on the main thread, so each press gets its own thread.
                Thread th = new Thread() {
                    public void run() {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync((byte) key);
                    }
                };
                th.start();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onStateEvent(StateEvent arg0) {
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        // Motion is ignored unless controller.getState(4) returns 1; with no controller the check
        // is skipped.
        if (controller != null && controller.getState(4) != 1) {
            return;
        }

        final float threshold = 0.5f;
        int dir = -1;
        float axisX = event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X);
        float axisY = event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y);
        // Vertical wins over horizontal, e.g. x 0.9 with y 0.6 gives DPAD_DOWN; a value must
        // exceed 0.5 in magnitude, and the stick must return inside that range before another
        // press is sent.
        if (axisY > threshold) {        //down
            if (!axisHeld) {
                dir = KeyEvent.KEYCODE_DPAD_DOWN;
                axisHeld = true;
            }
        } else if (axisY < -threshold) {        //up
            if (!axisHeld) {
                dir = KeyEvent.KEYCODE_DPAD_UP;
                axisHeld = true;
            }
        } else if (axisX > threshold) {        //right
            if (!axisHeld) {
                dir = KeyEvent.KEYCODE_DPAD_RIGHT;
                axisHeld = true;
            }
        } else if (axisX < -threshold) {        //left
            if (!axisHeld) {
                dir = KeyEvent.KEYCODE_DPAD_LEFT;
                axisHeld = true;
            }
        } else {
            axisHeld = false;
        }

        if (dir != -1) {
            try {
                final int key = dir;
                Thread th = new Thread() {
                    public void run() {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync((byte) key);
                    }
                };
                th.start();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPause() {
        if (controller != null) {
            // The controller is paused and resumed before the superclass calls, following the
            // activity lifecycle.
            controller.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (controller != null) {
            controller.onResume();
        }
        super.onResume();
    }
}
