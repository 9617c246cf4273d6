/*
 * Fragment base that plays audio files through one MediaPlayer and moves playback between
 * loudspeaker, earpiece and wired headset. onCreate registers a headset-plug receiver and a
 * proximity-sensor listener, records the current voice-call volume and creates a WakeLock.
 * onDestroy undoes all of these and releases the player. While isAudioPlaying is true, sensor
 * readings and plug events pause the player, change the AudioManager speaker and mode settings,
 * and restart playback after a short Handler delay. Completion, stopAudio and failed playback
 * clear isAudioPlaying and report it to GardeRexUtils.muteAudioFocus.
 */
package ak.im.ui.activity;

import app.im.ContextBroadcaster;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.WakeLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

public class BaseFragmentWithAudio extends BaseFragment implements SensorEventListener {
    /**
     * Created with the fragment and released in onDestroy; the same player is reused for every
     * file through reset.
     */
    private MediaPlayer mediaPlayer= new MediaPlayer();
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private AudioManager audioManager;
    /**
     * Handler bound to the looper of the thread that constructs the fragment; it carries the
     * delayed restarts and is emptied in onDestroy.
     */
    private Handler mHandler = new Handler();
    /**
     * Gates every route switch. While it is false, sensor readings and headset events leave the
     * player and audio routing untouched.
     */
    private boolean isAudioPlaying = false;
    /**
     * Holds -1 until onCreate reads the voice-call stream volume.
     */
    private int mCurrentVolume = -1;
    protected WakeLock wakeLock;
    private BroadcastReceiver  headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
                if (intent.hasExtra("state")){
                    // ACTION_HEADSET_PLUG reports state 1 for plugged and 0 for unplugged. A
                    // missing extra or any other value changes nothing.
                    int iState = intent.getIntExtra("state",0);
                    if (iState == 1){
                        audioPlayChangeToHeadset();
                    }else if (iState == 0){
                        switchToSpeaker();
                    }

                }

            }
        }
    };
    private void adjustReceiverVolume() {
       if(audioManager ==null){
           Log.w("BaseFragmentWithAudio", "audio manager is null");
           return;
       }
        // Uses the music stream's maximum index as the new voice-call volume, not the voice-call
        // stream's own maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        Log.d("BaseFragmentWithAudio","adjustReceiverVolume STREAM_VOICE_CALL  "+audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }
    private void restoreCallVolume(){
        if(audioManager ==null){
            Log.w("BaseFragmentWithAudio", "audio manager is null");
            return;
        }
        // Writes back the volume captured in onCreate, undoing adjustReceiverVolume.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,mCurrentVolume,0);
    }
    private void switchToReceiver(){
        if(isAudioPlaying){
            // Playback is paused while the route changes and resumed 100 ms later; the speaker and
            // headset paths wait 500 ms instead.
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(false);
            // Speakerphone off plus MODE_IN_COMMUNICATION sends output to the earpiece.
            // onSensorChanged checks this mode so it does not repeat the switch.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            //加个调用系统音量的代码
            adjustReceiverVolume();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 100);
        }


    }

    private void switchToSpeaker(){
        if (isAudioPlaying){
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(true);
            // MODE_NORMAL is the value onSensorChanged compares against before calling this again.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            restoreCallVolume();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 500);
        }
    }


    private void onAudioCompleted(MediaPlayer mp){
        isAudioPlaying = false;
        // Reports the now-false playing flag, mirroring the true value passed when playback
        // starts.
        GardeRexUtils.muteAudioFocus(getActivity(), isAudioPlaying);
        resetReceiverVolume();
        wakeLock.clearScreenOffListener();
    }

    private void resetReceiverVolume(){
        if(audioManager ==null){
            Log.w("BaseFragmentWithAudio", "audio manager is null");
            return;
        }
        // Performs the same volume write as restoreCallVolume plus a log line; it runs on
        // completion and in onDestroy.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,mCurrentVolume,0);
        Log.d("BaseFragmentWithAudio","resetReceiverVolume  mCurrentVolume: "+mCurrentVolume);
    }
    public void audioPlayChangeToHeadset() {

        if (isAudioPlaying){
            mediaPlayer.pause();
            // Only the speakerphone is turned off here; the audio mode keeps whatever value the
            // earpiece or speaker switch last set.
            audioManager.setSpeakerphoneOn(false);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 500);
        }
    }

    /**
     * prepare() runs on the calling thread before start(). Any failure is printed and clears the playing state. Each call
     * replaces a listener set through setCompletionListener with onAudioCompleted.
     */
    protected void playAudioFile(String audioPath){
        Log.d("BaseFragmentWithAudio","play audio file: "+audioPath);
        try {
            // Set before anything that can throw, so the catch can reset it if setup fails.
            isAudioPlaying = true;
            GardeRexUtils.muteAudioFocus(getActivity(), isAudioPlaying);
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                wakeLock.clearScreenOffListener();
            }
            wakeLock.clearScreenOffListener(); //清除一次屏幕常亮
            // reset returns the player to the idle state, which setDataSource requires after a
            // previous file was prepared, played or completed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            mediaPlayer.start();

            mediaPlayer.setOnCompletionListener(BaseFragmentWithAudio.this::onAudioCompleted);
        } catch (Exception e) {
            e.printStackTrace();
            isAudioPlaying = false;
            GardeRexUtils.muteAudioFocus(getActivity(), isAudioPlaying);
        }
    }

    /**
     * 设置播放结束后的回调函数
     */
    protected MediaPlayer setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // The listener stays in effect until the next playAudioFile call replaces it. The returned
        // object is the shared player that onDestroy releases.
        mediaPlayer.setOnCompletionListener(listener);
        return mediaPlayer;
    }

    protected void stopAudio(){
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        isAudioPlaying = false;
        wakeLock.clearScreenOffListener();//关闭屏幕常亮监听
        GardeRexUtils.muteAudioFocus(getActivity(), isAudioPlaying);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter headsetPlugFilter = new IntentFilter();
        headsetPlugFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registered on the host activity; onDestroy unregisters it there.
        GardeRexUtils.registerNewReceiver(getActivity(), headsetReceiver, headsetPlugFilter);
        // mCurrentVolume is captured once here. It is written back on completion, on switching to speaker and in onDestroy.
        audioManager = (AudioManager) ContextBroadcaster.get().getSystemService(Context.AUDIO_SERVICE);
        mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        sensorManager = (SensorManager) ContextBroadcaster.get().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_NORMAL);
        // 初始化屏幕常亮工具
        wakeLock = new WakeLock(context);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy dismisses any progress dialog first. The calls after it reverse the
        // registrations made in onCreate, then release the player.
        super.onDestroy();
        getActivity().unregisterReceiver(headsetReceiver);
        resetReceiverVolume();
        sensorManager.unregisterListener(this);
        wakeLock.destroy();
        // Pending restart Runnables are dropped before release, so none of them calls start on a
        // released player.
        mHandler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (audioManager.isWiredHeadsetOn()){ //如果检测到耳机插上,不处理切换到听筒的事件
            return;
        }
        // needSpeakerMode weighs the reading against the sensor's maximum range. True routes
        // playback to the speaker and false to the earpiece, and each mode check skips a switch
        // that is already in effect.
        if(GardeRexUtils.needSpeakerMode(event,proximitySensor.getMaximumRange())) {
         if(audioManager.getMode() !=AudioManager.MODE_NORMAL){
             switchToSpeaker();
         }
        }else {
            if(audioManager.getMode()!=AudioManager.MODE_IN_COMMUNICATION){
                switchToReceiver();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
