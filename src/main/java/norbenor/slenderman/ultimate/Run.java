/*
 * Hosts the game screen: it stacks Lesson07 at the bottom with a full-screen logo, a centered
 * message label and a top banner ad above it, loads 22 sound effects into one SoundPool, and keeps
 * the game state in public static fields. A background thread ticks once a second and, on the UI
 * thread, shows or hides the logo and refreshes the label from flags and an index held in
 * Lesson07's static fields. The static state is written into the saved-instance Bundle as strings
 * and parsed back in onCreate, which also decides the value of recalculate_note. Lifecycle calls
 * are passed on to the ad view and Lesson07, and pause and destroy stop the sound streams listed
 * in sounds_play.
 */
package norbenor.slenderman.ultimate;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import www.agathasmaze.com.slenderman.R;

public class Run extends Activity {

    /**
     * Created in onCreate; onResume and onPause forward to it, so it must exist before the first
     * resume.
     */
    private Lesson07 lesson07;
    public AdView adView;
    public FrameLayout.LayoutParams adsParams;
    /**
     * Static views that only the UI-thread runnable in updateTime touches after onCreate; a
     * recreated activity replaces them with new views.
     */
    public static ImageView logo;
    public static TextView text;
    AudioManager am;
    /**
     * Set to 1 on a fresh start and 0 after a restore from the Bundle; it is not saved itself.
     */
    public static int recalculate_note = 0;
    public static float slender_x = 0f;
    public static float slender_y = 0f;
    public static float slender_z = 0f;
    public static int slender_mode = 0;
    public static int appearence_time = 0;
    public static int appearence_count = 5;
    public static int time_of_day = 0;
    public static int cheat_flashlight = 0;
    public static int cheat_run = 0;
    public static int which_enemy = 0;
    public static int difficulty = 0;
    public static int sound_volume = 0;
    public static int tree_type = 1;
    public static int grass = 0;
    public static int already_ran = 0;
    /**
     * As statics, these defaults apply only to the first Activity in a process; a later instance
     * created without a Bundle keeps whatever values the previous game left.
     */
    public static float xpos = 3.1f;
    public static float ypos = 4f;
    public static float zpos = 52.7f;
    public static float user_angle = 0f;
    public static float move_user_angle = 0f;
    public static float speed = 0;
    public static float yrot = 0f;
    public static float xrot = 0f;
    public static int play_mode = 0;
    public static int flashlight = 1;
    public static int items = 0;
    public static int battery = 100;
    public static float running_bar = 40;
    public static float flashlight_bar = 40;
    public static float health_bar = 40;
    public static float note_x = 45f;
    public static float note_y = 1f;
    public static float note_z = 45f;
    public static float flash_x = 60f;
    public static float flash_y = 1f;
    public static float flash_z = 60f;
    /**
     * Created in onCreate and released in onDestroy, so it must not be used after onDestroy.
     */
    public static SoundPool soundPool;
    /**
     * Sample IDs returned by load; only indexes 0–21 are filled, leaving slots 22–31 at 0.
     */
    public static int[] sounds = new int[32];
    /**
     * Stream IDs that onPause and onDestroy stop for indexes 0–21; an entry still at 0 names no
     * stream, and stopping it has no effect.
     */
    public static int[] sounds_play = new int[32];
    /**
     * Ten slots with 0–4 filled in onCreate; updateTime indexes it with Lesson07.which_message, so
     * that index must name a filled slot.
     */
    public String[] message = new String[10];

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any other view, so setContentView makes it the bottom layer.
        lesson07 = new Lesson07(this);

        setContentView(lesson07);

        // Each addContentView stacks a view above the earlier ones: the logo over the scene, then
        // the label, then the banner on top.
        FrameLayout.LayoutParams basicParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        logo = new ImageView(this);
        logo.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.scottyenginelogo));
        // FIT_XY stretches the bitmap to the full screen whatever its aspect ratio, hiding the
        // scene entirely while visible.
        logo.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addContentView(logo, basicParams);
        // Requests that the first tick show the logo; updateTime turns 1 into a visible logo and
        // resets the flag to -1.
        Lesson07.is_it_loading = 1;

        // Shows message[Lesson07.which_message] in play, white on a dark band over the scene.
        text = new TextView(this);
        text.setTextColor(Color.WHITE);
        // ARGB with alpha 0x80, that is 128/255 or about 50% opaque black.
        text.setBackgroundColor(0x80000000);
        this.addContentView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Anchors the banner at top center at its own wrapped size.
        adsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.addContentView(adView, adsParams);
        adView.loadAd(adRequest);

        message[0] = "";
        message[1] = "The building's doors are locked.";
        message[2] = "The phone booth seems to be out of order.";
        message[3] = "The truck's doors are locked.";
        message[4] = " \"Please help me!\" ";

        // At most 6 streams can play at once on the music stream.
        soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        // Hardware volume keys adjust STREAM_MUSIC while this activity is in front, matching the
        // pool's stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // load returns a sample ID at once and decodes asynchronously, so a play issued before
        // decoding finishes produces no sound.
        sounds[0] = soundPool.load(this, R.raw.click, 1);
        sounds[1] = soundPool.load(this, R.raw.night, 1);
        sounds[2] = soundPool.load(this, R.raw.stream, 1);
        sounds[3] = soundPool.load(this, R.raw.train, 1);
        sounds[4] = soundPool.load(this, R.raw.owl, 1);
        sounds[5] = soundPool.load(this, R.raw.paperrustle, 1);
        sounds[6] = soundPool.load(this, R.raw.footsteps_grass, 1);
        sounds[7] = soundPool.load(this, R.raw.footsteps_concrete, 1);
        sounds[8] = soundPool.load(this, R.raw.scream, 1);
        sounds[9] = soundPool.load(this, R.raw.gameover, 1);
        sounds[10] = soundPool.load(this, R.raw.paper, 1);
        sounds[11] = soundPool.load(this, R.raw.busy, 1);
        sounds[12] = soundPool.load(this, R.raw.noise, 1);
        sounds[13] = soundPool.load(this, R.raw.note_a, 1);
        sounds[14] = soundPool.load(this, R.raw.note_b, 1);
        sounds[15] = soundPool.load(this, R.raw.note_c, 1);
        sounds[16] = soundPool.load(this, R.raw.note_d, 1);
        sounds[17] = soundPool.load(this, R.raw.heartbeat, 1);
        sounds[18] = soundPool.load(this, R.raw.banging, 1);
        sounds[19] = soundPool.load(this, R.raw.slenderbreath, 1);
        sounds[20] = soundPool.load(this, R.raw.low_scream, 1);
        sounds[21] = soundPool.load(this, R.raw.creepy, 1);

        // Ticks once a second and posts the work to the UI thread, because views may only be
        // changed there. The loop ends within a second of onDestroy, and changes to the logo's
        // visibility can lag by up to a second.
        new Thread(new Runnable() {
            public void run() {
                // isDestroyed is checked once per tick, so this thread outlives the activity by at
                // most one sleep.
                while (!isDestroyed()) {
                    updateTime();
                    try {
                        // The sleep follows updateTime, so the first tick runs as soon as the
                        // thread starts.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps going until the activity is
                        // destroyed.
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // check for previous saved data:
        if (savedInstanceState != null) {
            // restore the saved data:
            xpos = Float.parseFloat(savedInstanceState.getString("xpos"));
            ypos = Float.parseFloat(savedInstanceState.getString("ypos"));
            zpos = Float.parseFloat(savedInstanceState.getString("zpos"));
            yrot = Float.parseFloat(savedInstanceState.getString("yrot"));
            // Ints were saved with String.valueOf(int), e.g. "3"; Float.parseFloat gives 3.0 and
            // the cast restores 3. Every key read here must be written in onSaveInstanceState,
            // since a missing key yields null and parseFloat then throws NullPointerException.
            play_mode = (int)Float.parseFloat(savedInstanceState.getString("play_mode"));
            battery = (int)Float.parseFloat(savedInstanceState.getString("battery"));
            items = (int)Float.parseFloat(savedInstanceState.getString("items"));
            flashlight = (int)Float.parseFloat(savedInstanceState.getString("flashlight"));
            flashlight_bar = Float.parseFloat(savedInstanceState.getString("flashlight_bar"));
            running_bar = Float.parseFloat(savedInstanceState.getString("running_bar"));
            health_bar = Float.parseFloat(savedInstanceState.getString("health_bar"));
            note_x = Float.parseFloat(savedInstanceState.getString("note_x"));
            note_y = Float.parseFloat(savedInstanceState.getString("note_y"));
            note_z = Float.parseFloat(savedInstanceState.getString("note_z"));
            flash_x = Float.parseFloat(savedInstanceState.getString("flash_x"));
            flash_y = Float.parseFloat(savedInstanceState.getString("flash_y"));
            flash_z = Float.parseFloat(savedInstanceState.getString("flash_z"));
            slender_x = Float.parseFloat(savedInstanceState.getString("slender_x"));
            slender_y = Float.parseFloat(savedInstanceState.getString("slender_y"));
            slender_z = Float.parseFloat(savedInstanceState.getString("slender_z"));
            slender_mode = (int)Float.parseFloat(savedInstanceState.getString("slender_mode"));
            appearence_time = (int)Float.parseFloat(savedInstanceState.getString("appearence_time"));
            appearence_count = (int)Float.parseFloat(savedInstanceState.getString("appearence_count"));
            time_of_day = (int)Float.parseFloat(savedInstanceState.getString("time_of_day"));
            cheat_flashlight = (int)Float.parseFloat(savedInstanceState.getString("cheat_flashlight"));
            cheat_run = (int)Float.parseFloat(savedInstanceState.getString("cheat_run"));
            difficulty = (int)Float.parseFloat(savedInstanceState.getString("difficulty"));
            sound_volume = (int)Float.parseFloat(savedInstanceState.getString("sound_volume"));
            tree_type = (int)Float.parseFloat(savedInstanceState.getString("tree_type"));
            which_enemy = (int)Float.parseFloat(savedInstanceState.getString("which_enemy"));
            grass = (int)Float.parseFloat(savedInstanceState.getString("grass"));
            // Cleared because the note coordinates were just restored above.
            recalculate_note = 0;
        }
        else {
            // Set only when there is no Bundle, i.e. a fresh start.
            recalculate_note = 1;
        }
    }

    abstract public class AdListener {
        public void onAdLoaded() {}

        public void onAdFailedToLoad(int errorCode) {}

        public void onAdOpened() {}

        public void onAdClosed() {}

        public void onAdLeftApplication() {}
    }

    private void updateTime() {
        runOnUiThread(new Runnable() {
            public void run() {
                // A pending update_text is applied only while play_mode is 1; otherwise the flag
                // stays set and the label changes on the first tick after play_mode becomes 1. The
                // flag is cleared before setText, so each request updates the label once.
                if ( (play_mode == 1) && ((Lesson07.update_text != 0)) ) {
                    Lesson07.update_text = 0;
                    text.setText(message[Lesson07.which_message]);
                }
                // is_it_loading works as a one-shot request: 0 hides the logo, 1 shows it, and -1
                // means nothing is pending, so one tick applies a request and resets it.
                if (Lesson07.is_it_loading == 0) {
                    logo.setVisibility(View.INVISIBLE);
                    Lesson07.is_it_loading = -1;
                }
                if (Lesson07.is_it_loading == 1) {
                    logo.setVisibility(View.VISIBLE);
                    Lesson07.is_it_loading = -1;
                }
            }
        });
    }

    // saves a snapshot:
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate; each value is stored as text, e.g. xpos 3.1f
        // becomes "3.1". recalculate_note, user_angle, move_user_angle, speed, xrot and
        // already_ran are not written here and keep only their static values.
        outState.putString("xpos", String.valueOf(xpos));
        outState.putString("ypos", String.valueOf(ypos));
        outState.putString("zpos", String.valueOf(zpos));
        outState.putString("yrot", String.valueOf(yrot));
        outState.putString("play_mode", String.valueOf(play_mode));
        outState.putString("battery", String.valueOf(battery));
        outState.putString("items", String.valueOf(items));
        outState.putString("flashlight", String.valueOf(flashlight));
        outState.putString("flashlight_bar", String.valueOf(flashlight_bar));
        outState.putString("running_bar", String.valueOf(running_bar));
        outState.putString("health_bar", String.valueOf(health_bar));
        outState.putString("note_x", String.valueOf(note_x));
        outState.putString("note_y", String.valueOf(note_y));
        outState.putString("note_z", String.valueOf(note_z));
        outState.putString("flash_x", String.valueOf(flash_x));
        outState.putString("flash_y", String.valueOf(flash_y));
        outState.putString("flash_z", String.valueOf(flash_z));
        outState.putString("slender_x", String.valueOf(slender_x));
        outState.putString("slender_y", String.valueOf(slender_y));
        outState.putString("slender_z", String.valueOf(slender_z));
        outState.putString("slender_mode", String.valueOf(slender_mode));
        outState.putString("appearence_time", String.valueOf(appearence_time));
        outState.putString("appearence_count", String.valueOf(appearence_count));
        outState.putString("time_of_day", String.valueOf(time_of_day));
        outState.putString("cheat_flashlight", String.valueOf(cheat_flashlight));
        outState.putString("cheat_run", String.valueOf(cheat_run));
        outState.putString("difficulty", String.valueOf(difficulty));
        outState.putString("sound_volume", String.valueOf(sound_volume));
        outState.putString("tree_type", String.valueOf(tree_type));
        outState.putString("which_enemy", String.valueOf(which_enemy));
        outState.putString("grass", String.valueOf(grass));
        // super saves the view hierarchy state into the same Bundle after the game keys are added.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the ad and Lesson07 resume after super.onResume, mirroring the pause order below.
        adView.resume();
        lesson07.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
        lesson07.onPause();
        // 22 is the number of loaded sounds, indexes 0–21; streams stopped here are not restarted
        // by onResume.
        for (int index = 0; index < 22; index++) {
            soundPool.stop(sounds_play[index]);
        }
    }

    @Override
    protected void onDestroy() {
        // The ad view is torn down before the pool, and the pool's streams are stopped before
        // release so none keeps playing.
        adView.destroy();
        for (int index = 0; index < 22; index++) {
            soundPool.stop(sounds_play[index]);
        }
        // After release the shared static pool can no longer load or play sounds, while the ticker
        // thread may still run for up to a second.
        soundPool.release();
        super.onDestroy();
    }

}
