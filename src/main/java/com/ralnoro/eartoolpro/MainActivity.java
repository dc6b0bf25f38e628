/*
 * Captures microphone audio through a native library and lets the user shape it with gain, bass,
 * mid and high bars, plus a bar for the system music volume. onCreate first checks RECORD_AUDIO,
 * and only once it is granted does it load ads, build the toolbar and drawer, start the native
 * engine via initialize and wire the controls. The play button toggles native Play and Stop and
 * keeps the screen on while listening. It also sets played, which onDestroy checks before calling
 * Cleanup. Equalizer values are saved to the default SharedPreferences under "gain", "bass", "mid"
 * and "high" when a drag ends, and are sent to the engine again on the next launch.
 */
package com.ralnoro.eartoolpro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.startapp.android.publish.adsCommon.StartAppSDK;

/**
 * Implements the drawer's item listener so taps in the navigation view arrive at
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    FloatingActionButton fab;
    Toolbar toolbar;
    ActionBarDrawerToggle toggle;

    private AudioManager audioManager = null;
    DrawerLayout drawer;
    NavigationView navigationView;
    TextView mListenText;
    TextView mRecText;
    Switch recBtn;
    VerticalSeekBar volumeSeekbar;
    VerticalSeekBar gainSeek;
    VerticalSeekBar bassSeek;
    VerticalSeekBar midSeek;
    VerticalSeekBar highSeek;
    SharedPreferences preferences;
    AdView mAdView;

    /**
     * True between a Play and the following Stop; the play button reads it to decide which of the
     * two to call.
     */
    boolean isListening = false;

    /**
     * Set to 1 on the first Play and never reset to 0 in this class, so Cleanup runs on destroy
     * whenever playback was started, even if it was later stopped.
     */
    int played = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        setContentView(R.layout.activity_main);
        StartAppSDK.setUserConsent(this,
                "pas",
                System.currentTimeMillis(),
                true);

        // One preferences instance is shared by all four equalizer bars and their save-on-release
        // handlers.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Ask the user for permissions
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        for (String str : permissions) {
            if (ContextCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {
                // All listed permissions are requested together once any one is missing; onCreate
                // then stops here, and onRequestPermissionsResult relaunches the activity once
                // they are granted.
                ActivityCompat.requestPermissions(this, permissions, 0);
                return;
            }
        }

        // Ads load only after the permission check passes, so a launch that stops to ask for
        // permission shows no ad until the relaunch.
        MobileAds.initialize(this);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        // Initialize the Navigation Drawer
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // The toggle ties the toolbar's drawer button to the drawer, and syncState makes its icon
        // match whether the drawer is currently open.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListenText is assigned later in onCreate; that works because this only runs on a
                // click, after onCreate has finished.
                if(!isListening) {
                    // Play relies on the engine created by FrequencyDomain in initialize; onCreate
                    // runs initialize before any click can arrive.
                    Play();
                    MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    fab.setImageResource(R.drawable.ic_stop_white_24dp);
                    mListenText.setText(R.string.Stop);
                    played = 1;
                    isListening = true;
                } else {
                    // Stop does not touch played, so Cleanup still runs later in onDestroy.
                    Stop();
                    MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    fab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    mListenText.setText(R.string.Listen);
                    isListening = false;
                }
            }
        });

        //Initialize the Audio functions
        initialize();
        //Set AudioStream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //Initialize the volume control
        initControls();

        mListenText = findViewById(R.id.listentxt);

        // The light status bar flag exists from API 23, so older releases keep the default status
        // bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }


        mRecText = findViewById(R.id.recTxt);
        recBtn = findViewById(R.id.sw1);
        recBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking the switch only shows a toast and starts no recording; unchecking it
                // resets the label to "Rec: OFF".
                if(isChecked) {
                    Toast.makeText(getApplicationContext(), "Only Available in the Pro X version!", Toast.LENGTH_LONG).show();
                } else {
                    mRecText.setText("Rec: OFF");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Context.getColor(int) was added in API 23, hence the guard; on older
                        // devices the text colour is left as it was.
                        mRecText.setTextColor(getColor(R.color.txt1));
                    }
                }
            }
        });
        // Each equalizer bar follows the same steps: restore any saved value, send it to the
        // engine, forward every change and save only on release. The listener is attached after
        // setProgress, so without the explicit onFxGain call the restored value would never reach
        // the engine.
        gainSeek = findViewById(R.id.eq_channel_2);
        if(gainSeek != null) {
            // With no saved value the bar keeps its layout default and the engine gets no value
            // for this band at startup.
            if (preferences.contains("gain")) {
                gainSeek.setProgress(preferences.getInt("gain", 0));
                onFxGain(preferences.getInt("gain", 0));
            }
            gainSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onFxGain(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    onFxGain(seekBar.getProgress());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saving only when the touch ends avoids a preferences write on every progress
                    // step; apply writes in the background without blocking the UI.
                    SharedPreferences.Editor e = preferences.edit();
                    e.putInt("gain", seekBar.getProgress());
                    e.apply();
                }
            });
        }
        // Same restore, forward and save steps as the gain bar, keyed "bass".
        bassSeek = findViewById(R.id.eq_channel_3);
        if(bassSeek != null) {
            if (preferences.contains("bass")) {
                bassSeek.setProgress(preferences.getInt("bass", 0));
                onFxBass(preferences.getInt("bass", 0));
            }
            bassSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onFxBass(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    onFxBass(seekBar.getProgress());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SharedPreferences.Editor e = preferences.edit();
                    e.putInt("bass", seekBar.getProgress());
                    e.apply();
                }
            });
        }
        // Same steps as the gain bar, keyed "mid".
        midSeek = findViewById(R.id.eq_channel_4);
        if(midSeek != null) {
            if (preferences.contains("mid")) {
                midSeek.setProgress(preferences.getInt("mid", 0));
                onFxMid(preferences.getInt("mid", 0));
            }
            midSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onFxMid(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    onFxMid(seekBar.getProgress());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SharedPreferences.Editor e = preferences.edit();
                    e.putInt("mid", seekBar.getProgress());
                    e.apply();
                }
            });
        }
        // Same steps as the gain bar, keyed "high".
        highSeek = findViewById(R.id.eq_channel_5);
        if(highSeek != null) {
            if(preferences.contains("high")) {
                highSeek.setProgress(preferences.getInt("high", 0));
                onFxHigh(preferences.getInt("high", 0));
            }
            highSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onFxHigh(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    onFxHigh(seekBar.getProgress());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SharedPreferences.Editor e = preferences.edit();
                    e.putInt("high", seekBar.getProgress());
                    e.apply();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press and closes; only a press with the drawer closed
        // reaches the default handling, which finishes the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Only nav_pro and nav_files give feedback; the other items simply close the drawer, and
        // returning true marks the tapped item as selected.
        switch (id) {
            case R.id.nav_home:
                break;
            case R.id.nav_pro:
                Toast.makeText(getApplicationContext(), "Pro version coming soon!", Toast.LENGTH_LONG).show();
                break;
            case R.id.nav_rate:
                break;
            case R.id.nav_share:
                break;
            case R.id.nav_files:
                Toast.makeText(getApplicationContext(), getString(R.string.Pro), Toast.LENGTH_LONG).show();
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches the request made in onCreate; the length checks skip interrupted
        // requests, for which Android delivers empty result arrays.
        if (requestCode == 0 && grantResults.length >= 1 && grantResults.length == permissions.length) {
            // A denial is not relaunched, as onCreate would ask again at once.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Please allow all permissions for the app.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            //Initialize the app
            initialize();
            // The relaunched instance runs onCreate with the permission already granted, so it
            // passes the check and builds the full UI. finish drops this instance, which returned
            // early and has no views wired.
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Asks the device for its native output sample rate and buffer size so the engine runs at the
     * hardware's preferred settings. For example, a device reporting "44100" and "256" gives
     * FrequencyDomain(44100, 256), while a null answer falls back to 48000 and 480, a 10 ms
     * buffer.
     */
    private void initialize() {

        String rate = null, frames = null;

        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        if (am != null) {

            //get the sample rate
            rate = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) : null);

            //get the audio buffer size
            frames = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) : null);

        }

        //if PROPERTY_OUTPUT_SAMPLE_RATE doesn't work
        if (rate == null) {
            rate = "48000";
        }

        //if PROPERTY_OUTPUT_FRAMES_PER_BUFFER doesn't work
        if (frames == null) {
            frames = "480";
        }

        //convert String to int
        int sampRate = Integer.parseInt(rate);
        int lowLatFrames = Integer.parseInt(frames);

        //load the native library
        System.loadLibrary("FrequencyDomainExample");


        //call the library to make and start the Engine
        FrequencyDomain(sampRate, lowLatFrames);

    }

    /**
     * These are bound to the library loaded in initialize, and calling one before that load throws
     * UnsatisfiedLinkError. FrequencyDomain receives the frames-per-buffer count as its second
     * argument.
     */
    private native void FrequencyDomain(int sampRate, int numOfFloatsPerBuffer);
    private native void Play();
    private native void Stop();
    private native void Cleanup();
    /**
     * Each receives raw seek bar progress, so its range is whatever maximum the layout gives that
     * bar.
     */
    private native void onFxGain(int value);
    private native void onFxBass(int value);
    private native void onFxMid(int value);
    private native void onFxHigh(int value);

    /**
     * The volume bar mirrors STREAM_MUSIC, using its maximum and current level, which are read
     * only once here. Any exception, such as a missing view, is logged and leaves the bar without
     * a listener.
     */
    private void initControls() {
        try {
            volumeSeekbar = findViewById(R.id.eq_channel_1);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Flags 0 change the volume silently, with no system volume panel or sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup is called only if Play ever ran in this instance, as recorded in played.
        if(played == 1) {
            Cleanup();
        }
    }

}
