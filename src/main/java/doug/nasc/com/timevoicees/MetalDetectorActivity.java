/*
 * Speaks the current time aloud by seeking into two long recordings, one holding hour words and
 * one holding minute words, and playing a timed slice of each, with a connective clip between
 * them. Startup goes through GdprConsentManager: initViews runs only once consent exists. It sets
 * the layout, adds a banner ad, loads the players and offset tables, and announces the time 200 ms
 * later. announceTime, playAnd and playMinutes form a chain of Handler-delayed steps. Each step
 * stops and re-prepares its player after its slice, and recreates the player if that fails. The
 * isPlaying flag blocks a new announcement until the chain ends.
 */
package doug.nasc.com.timevoicees;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

public class MetalDetectorActivity extends Activity implements MediaPlayer.OnCompletionListener {

	AdView adView;
	LinearLayout adContainer;
	AdRequest.Builder adRequest;

	GdprConsentManager consentManager;

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {}

	/**
	 * These hold start positions in milliseconds of each spoken word. hourOffsets is indexed by
	 * the 12-hour value 0..12, and minuteOffsets by minute minus one, with 59 entries covering
	 * minutes 1..59.
	 */
	ArrayList<Integer> hourOffsets;
	ArrayList<Integer> minuteOffsets;

	Handler handler = new Handler();

	/**
	 * These fields are shared across the chain, so runnables posted later read the values
	 * announceTime stored.
	 */
	int currentHour, currentMinute;
	MediaPlayer hoursPlayer;
	MediaPlayer minutesPlayer;
	MediaPlayer andPlayer;

	/**
	 * The flag is set on a tap or on auto-start and cleared when the chain ends, so overlapping
	 * announcements are ignored.
	 */
	boolean isPlaying = false;


	public void initSounds() {
		andPlayer = MediaPlayer.create(this, R.raw.e);

		hoursPlayer = MediaPlayer.create(this, R.raw.hours);
		minutesPlayer = MediaPlayer.create(this, R.raw.minutes);

		hourOffsets = new ArrayList<Integer>();
		// Index 0, used for hour 0, seeks to the same position as index 12, at 23361.
		hourOffsets.add(23361); // Midnight
		hourOffsets.add(0);
		hourOffsets.add(2000);
		hourOffsets.add(4090);
		hourOffsets.add(6264);
		hourOffsets.add(8271);
		hourOffsets.add(10351);
		hourOffsets.add(12334);
		hourOffsets.add(14486);
		hourOffsets.add(16638);
		hourOffsets.add(18670);
		hourOffsets.add(20943);
		hourOffsets.add(23361); // Noon


		minuteOffsets = new ArrayList<Integer>();

		minuteOffsets.add(0);
		minuteOffsets.add(1825);
		minuteOffsets.add(3481);
		minuteOffsets.add(6000);
		minuteOffsets.add(7875);
		minuteOffsets.add(10072);
		minuteOffsets.add(12370);
		minuteOffsets.add(14601);
		minuteOffsets.add(16899);
		minuteOffsets.add(19130);
		minuteOffsets.add(21631);
		minuteOffsets.add(23828);
		minuteOffsets.add(26093);
		minuteOffsets.add(28492);
		minuteOffsets.add(30520);
		minuteOffsets.add(32650);
		minuteOffsets.add(35117);
		minuteOffsets.add(37551);
		minuteOffsets.add(40220);
		minuteOffsets.add(42587);
		minuteOffsets.add(45257);
		minuteOffsets.add(48000);
		minuteOffsets.add(50665);
		minuteOffsets.add(53537);
		minuteOffsets.add(56546);
		minuteOffsets.add(59486);
		minuteOffsets.add(62866);
		minuteOffsets.add(65468);
		minuteOffsets.add(68443);
		minuteOffsets.add(71823);
		minuteOffsets.add(75500);
		minuteOffsets.add(78650);
		minuteOffsets.add(81490);
		minuteOffsets.add(84531);
		minuteOffsets.add(87505);
		minuteOffsets.add(90209);
		minuteOffsets.add(93353);
		minuteOffsets.add(96428);
		minuteOffsets.add(99605);
		minuteOffsets.add(103087);
		minuteOffsets.add(105858);
		minuteOffsets.add(109000);
		minuteOffsets.add(111874);
		minuteOffsets.add(114781);
		minuteOffsets.add(118026);
		minuteOffsets.add(120763);
		minuteOffsets.add(123298);
		minuteOffsets.add(126002);
		minuteOffsets.add(129315);
		minuteOffsets.add(132627);
		minuteOffsets.add(135331);
		minuteOffsets.add(138474);
		minuteOffsets.add(141651);
		minuteOffsets.add(145166);
		minuteOffsets.add(148478);
		minuteOffsets.add(151385);
		minuteOffsets.add(154427);
		minuteOffsets.add(157570);
		minuteOffsets.add(160376);
		
	}

	public void announceTime(Time currentTime) {

		currentHour = currentTime.hour;
		// Hours 13..23 map to 1..11, while 0 and 12 stay as they are, so the index stays within
		// 0..12. For example, 15:07 gives index 3, which seeks to 6264.
		if (currentHour > 12) {
			currentHour = currentHour - 12;
		}
		currentMinute = currentTime.minute;

		hoursPlayer.seekTo(hourOffsets.get(currentHour));
		hoursPlayer.start();

		handler.postDelayed(new Runnable(){
			public void run(){

				try{
					// A stopped MediaPlayer must be prepared again before the next seekTo and
					// start. If that throws, a fresh player built from the same resource replaces
					// it.
					hoursPlayer.stop();
					hoursPlayer.prepare();
				}catch(Exception erro){
					hoursPlayer=MediaPlayer.create(MetalDetectorActivity.this, R.raw.hours);
				}

				playAnd();
			}
		},1350);

	}

	public void playAnd() {

		// On the hour no connective or minute is spoken, so the chain ends here and releases the
		// guard.
		if (currentMinute > 0) {

			andPlayer.seekTo(0);
			andPlayer.start();


			handler.postDelayed(new Runnable(){
				public void run(){ 

					try{
						andPlayer.stop();
						andPlayer.prepare();
					}catch(Exception erro){
						andPlayer=MediaPlayer.create(MetalDetectorActivity.this, R.raw.e);
					}

					playMinutes();
				}}
			,750);
		} else isPlaying = false;

	}

	public void playMinutes() {

		if (currentMinute > 0) {
			// For example, minute 5 reads index 4 and seeks to 7875.
			minutesPlayer.seekTo(minuteOffsets.get(currentMinute-1));
			minutesPlayer.start();

			// The slice length depends on the minute. Minutes 1..30 get 1250 ms, 31..40 get 1500,
			// and 41..59 get 1600, except minute 56, which gets 2000. For example, minute 35 gives
			// 1500.
			int timeDelay = 1250;

			if (currentMinute > 30 && currentMinute > 40) timeDelay = 1600;
			if (currentMinute > 30 && currentMinute <= 40) timeDelay = 1500;

			if (currentMinute == 56) timeDelay = 2000;

			handler.postDelayed(new Runnable(){
				public void run(){ 

					try{
						minutesPlayer.stop();
						minutesPlayer.prepare();
					}catch(Exception erro){
						minutesPlayer=MediaPlayer.create(MetalDetectorActivity.this, R.raw.minutes);
					}
					// This is the last step of the chain, and clearing the flag allows the next
					// announcement.
					isPlaying = false;
				}},timeDelay);

		}  else
			isPlaying = false;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		consentManager = new GdprConsentManager(this);
		// The views are not built here; the consent check builds them after its delay, once
		// consent is known.
		consentManager.scheduleConsentCheck();

	}

	public void initViews(){
		setContentView(R.layout.main);
		adContainer = findViewById(R.id.adMob);


		// The AdView is created only once. Its size, unit ID and request are applied only after
		// MobileAds reports that initialization is complete.
		if(adView==null){			

			adView=new AdView(this);

			MobileAds.initialize(this, new OnInitializationCompleteListener(){
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {								
					adView.setAdSize(AdSize.SMART_BANNER);					
					adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"); 					
					adRequest = new AdRequest.Builder();						
					adView.loadAd(adRequest.build());
				}
			});
		}

		adContainer.addView(adView);










		// Each call creates new players and offset tables.
		initSounds();


		findViewById(R.id.bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Taps are ignored while an announcement chain is still running.
				if (isPlaying == false) {
					isPlaying = true;
					Time currentTime = new Time();
					currentTime.setToNow();
					announceTime(currentTime);
				}
			}
		});

		findViewById(R.id.revokeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// false is passed because the views already exist. Declining from here stores
				// false and exits like the first-run dialog.
				consentManager.showConsentDialog("REVOKE","YES, Continue.",false);
			}
		});


		// The time is announced automatically 200 ms after the views are built, under the same
		// guard as a tap.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (isPlaying == false) {
					isPlaying = true;
					Time currentTime = new Time();
					currentTime.setToNow();
					announceTime(currentTime);
				}
			}
		},200);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clearing the flag does not remove runnables already posted to the handler; they still
		// run when their delay expires.
		isPlaying = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	protected void onStop() {
		super.onStop();
		isPlaying = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


		// The players exist only after initViews has run, so release is skipped when consent was
		// never given.
		if (hoursPlayer != null) {
			hoursPlayer.release();
			minutesPlayer.release();
			andPlayer.release();
		}
		isPlaying = false;
		// The process is terminated outright after the players are released.
		System.exit(0);
	}

}
