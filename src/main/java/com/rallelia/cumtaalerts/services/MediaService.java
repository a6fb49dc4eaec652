/*
 * Plays one alert sound at a time through MediaPlayer while running as a foreground service.
 * onStartCommand reads the sound, stream, volume percentage, repeat count and importance from a
 * PLAY intent, raises the stream through handleVolume and passes on to playSound. The completion
 * listener in playSound replays the sound until the count is reached. The fields previousVolume,
 * isAlarm and importanceSound carry over between commands: the first raise stores the old level,
 * and restoreVolume writes it back and clears it on the last pass, on a STOP intent, on a stream
 * switch or on a failed load. Strings come from a context whose locale is set from the
 * "cumta_language" preference.
 */
package com.rallelia.cumtaalerts.services;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.rallelia.cumtaalerts.R;

import java.util.Locale;

/**
 * Foreground service that plays an alert sound on the alarm or notification stream. It raises that
 * stream to a requested percentage while playing and puts the earlier level back after the last
 * repetition or on a stop.
 */
public class MediaService extends Service {

    /**
     * Intent actions and extra keys read by onStartCommand; the extras only matter with
     * ACTION_PLAY.
     */
    public static final String ACTION_PLAY = "com.rallelia.cumtaalerts.action.PLAY_SOUND";
    public static final String ACTION_STOP = "com.rallelia.cumtaalerts.action.STOP_SOUND";
    public static final String INTENT_VAR_SOUND = "sound";
    public static final String INTENT_VAR_VOLUME = "volume";
    public static final String INTENT_VAR_IS_ALARM = "is_alarm";
    public static final String INTENT_VAR_LOOPING_TIMES = "times";
    public static final String INTENT_VAR_IMPORTANCE_SOUND = "importance";
    private MediaPlayer mediaPlayer;
    private int loopingTimes;
    private Uri sound;
    private boolean isAlarm;
    private int volume;
    /**
     * Stream level from before the current run of sounds; -1 means none is kept, and restoreVolume
     * then does nothing.
     */
    private int previousVolume = -1;
    /**
     * Importance of the sound now playing. While a player exists, a new PLAY with a lower value is
     * ignored, and the value is reset to 0 once all repetitions finish.
     */
    private int importanceSound = 0;
    /**
     * Finished passes of the current sound, reset to 0 for each new player and compared with
     * loopingTimes on completion.
     */
    private int loopCounter = 0;

    /**
     * Wall-clock milliseconds of the latest creation of this service, written in onCreate.
     */
    public static long time = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        time = System.currentTimeMillis();

        startForegroundNotificaiton();
    }


    /**
     * On Android O and later it creates a minimum-importance channel and posts the notification
     * with id 2; on older versions it does nothing. It is called from onCreate, every
     * onStartCommand and onDestroy, each time with the same channel id and notification id.
     */
    private void startForegroundNotificaiton() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("cumta_background_services", "This channel is used for background services", NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "cumta_background_services");

            String title = getResources().getString(R.string.cumta_in_background_title);
            String text = getResources().getString(R.string.cumta_in_background_text);

            mBuilder.setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setColor(Color.RED)
                    .setSmallIcon(R.mipmap.ic_notification_transparent);

            startForeground(2, mBuilder.build());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotificaiton();

        // A null intent, or one without an action, does nothing beyond the notification.
        if (intent == null || intent.getAction() == null) {return Service.START_NOT_STICKY;}

        if (intent.getAction().equals(ACTION_PLAY)) {
            // A sound of lower importance than the one playing is dropped before it changes the
            // fields or the stream volume. Equal or higher importance replaces it.
            if (mediaPlayer != null && intent.getIntExtra(INTENT_VAR_IMPORTANCE_SOUND, 0) < importanceSound)
                return Service.START_NOT_STICKY;
            sound = Uri.parse(intent.getStringExtra(INTENT_VAR_SOUND));
            // A sound on the other stream first puts the raised stream back to its earlier level.
            if (isAlarm != intent.getBooleanExtra(INTENT_VAR_IS_ALARM, true))
                restoreVolume();
            isAlarm = intent.getBooleanExtra(INTENT_VAR_IS_ALARM, true);
            // Missing extras fall back to the alarm stream, full volume, one pass and importance
            // 0.
            volume = intent.getIntExtra(INTENT_VAR_VOLUME, 100);
            loopingTimes = intent.getIntExtra(INTENT_VAR_LOOPING_TIMES, 1);
            int importanceLevel = intent.getIntExtra(INTENT_VAR_IMPORTANCE_SOUND, 0);

            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            // Alarm sounds play in any ringer mode, while notification sounds play only in normal
            // mode. In silent or vibrate mode the service instead puts the stream back, stops any
            // player and ends.
            if (isAlarm || AudioManager.RINGER_MODE_NORMAL == am.getRingerMode()) {
                // handleVolume returns true on every path, so playSound is always reached here.
                if (handleVolume(volume, isAlarm))
                    playSound(sound, isAlarm, importanceLevel);
            } else {
                restoreVolume();
                stopSound();
                stopSelf();
            }
        } else if (intent.getAction().equals(ACTION_STOP)) {
            restoreVolume();
            stopSound();
            stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Turns a percentage into a step of the stream's scale, rounding down: 50% of a stream with 7
     * steps gives (int)(0.5 * 7) = 3, and 100% gives the maximum.
     */
    private int getRequestedVolume(int volume, int stream) {
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return (int) (((double) volume / 100.0) * am.getStreamMaxVolume(stream));
    }

    /**
     * Sets the stream level for the coming sound. A SecurityException from the AudioManager is
     * printed, and playback still goes ahead at the current level.
     */
    private boolean handleVolume(int volume, boolean isAlarm) {
        try {
            // this.volume equals the parameter because onStartCommand stores it just before. At 0
            // the sound is swapped for the silent raw resource, so the player still runs its
            // passes.
            if (this.volume == 0) {
                sound = Uri.parse("android.resource://com.rallelia.cumtaalerts/raw/silent");  // play silent volume
            }

            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int requestedVolume;
            if (isAlarm) {
                requestedVolume = getRequestedVolume(volume, AudioManager.STREAM_ALARM);
                // Captured only while the value is -1. A sound that replaces one still playing on
                // the same stream therefore keeps the level from before the first one, and the
                // completion handler or a stop restores it and resets this to -1.
                if (previousVolume == -1) {
                    previousVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
                }
            } else {
                requestedVolume = getRequestedVolume(volume, AudioManager.STREAM_NOTIFICATION);
                if (previousVolume == -1) {
                    previousVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                }
            }
            // A nonzero percentage never rounds down to mute: 10% of 7 steps gives 0 and is raised
            // to 1, while a requested 0 stays 0.
            if (volume != 0 && requestedVolume == 0) requestedVolume = 1;

            if (isAlarm) {
                if (previousVolume == requestedVolume)
                    am.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                else
                    am.setStreamVolume(AudioManager.STREAM_ALARM, requestedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            } else {
                // On the notification stream a stored level of 0 is written back unchanged, so a
                // muted notification stream stays muted. The alarm branch has no such case and
                // raises the alarm stream even from 0.
                if (previousVolume == requestedVolume || previousVolume == 0)
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, previousVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                else
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, requestedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Replaces any current player with a new one on the given stream, which starts once it is
     * prepared. importanceSound and loopCounter are reset only here, together with the new player.
     */
    private void playSound(final Uri uri, final boolean isAlarm, int importanceSound) {
        if (mediaPlayer != null) {
            // A sound of lower importance never gets here: onStartCommand drops it first.
            stopSound();
        }

        // Always true at this point, since stopSound above clears the field.
        if (mediaPlayer == null) {
            this.importanceSound = importanceSound;
            loopCounter = 0;
            mediaPlayer = new MediaPlayer();

            if (isAlarm)
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            else
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Counts the finished passes of the sound now playing.
                    loopCounter++;
                    Log.d("CumtaTimes", "Now");
                    Log.d("CumtaTimes", Integer.toString(loopCounter));
                    Log.d("CumtaTimes", Integer.toString(loopingTimes));

                    // With loopingTimes 3, the handler seeks back and restarts after passes 1 and
                    // 2 and stops after pass 3. A count of 0 or 1 stops after the first pass.
                    if (loopingTimes <= loopCounter) {
                        mediaPlayer.setLooping(false);
                        // The player is released here, then stopSound clears the field, and
                        // restoreVolume runs before the service stops itself.
                        mediaPlayer.release();
                        restoreVolume();
                        MediaService.this.importanceSound = 0;
                        stopSound();
                        stopSelf();
                    } else {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    }
                }
            });
        }

        // The data source is set on the fresh player and prepared asynchronously, so onPrepared
        // starts playback later. A load error undoes the whole command: the player is dropped, the
        // level is restored and the service ends.
        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            stopSound();
            restoreVolume();
            stopSelf();
        }
    }

    private void restoreVolume() {
        // Puts the raised stream back to the level from before the first sound, if one is kept.
        if (previousVolume == -1) return;
        try {
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Writes to the stream named by the current isAlarm, which is why onStartCommand
            // restores the level before it changes isAlarm on a stream switch.
            am.setStreamVolume(isAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION, previousVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (SecurityException e) {}
        previousVolume = -1;
    }

    /**
     * Stops and releases the player if one exists. An IllegalStateException from a player in the
     * wrong state is swallowed, so the field is still cleared.
     */
    private void stopSound() {
        if(mediaPlayer != null){
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
            catch(IllegalStateException e) {}
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        startForegroundNotificaiton();

        stopSound();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(setLocale(newBase));
    }

    /**
     * Reads "cumta_language" (default "he"), sets it as the process default locale and returns a
     * context whose resources use it. attachBaseContext wraps the base context with it, so the
     * notification title and text appear in that language.
     */
    public Context setLocale(Context context) {

        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("cumta_language", "he");

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

}
