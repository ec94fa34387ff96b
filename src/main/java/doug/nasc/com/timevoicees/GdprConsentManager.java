/*
 * Stores and asks for the user's data-consent choice on behalf of the metal detector activity. The
 * choice is a boolean under key "OKTERMO" in the private "GDPR" shared preferences:
 * hasAcceptedConsent reads it with a default of false, and saveConsent writes it.
 * scheduleConsentCheck waits half a second, then either builds the activity's views straight away
 * when consent is stored or shows a dialog with the raw consent text. Accepting stores true and
 * can build the views. Declining stores false and tears the activity down. getSimCountryCode reads
 * a country code from the SIM, falling back to the network.
 */
package doug.nasc.com.timevoicees;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class GdprConsentManager {


	Handler handler = new Handler();
	MetalDetectorActivity activity;
	ArrayList<String> euCountryCodes = new ArrayList<String>(Arrays.asList("AT","AUT","BE","BEL","BG","BGR","HR","HRV","CY","CYP","CZ","CZE","DK","DNK","EE","EST","FI","FIN","FR","FRA","DE","DEU","GR","GRC","HU","HUN","IS","ISL","IE","IRL","IT","ITA","LV","LVA","LI","LIE","LT","LTU","LU","LUX","MT","MLT","NL","NLD","NO","NOR","PL","POL","PT","PRT","RO","ROU","SK","SVK","SI","SVN","ES","ESP","SE","SWE","GB","GBR"));

	public GdprConsentManager(MetalDetectorActivity activity){
		this.activity = activity;

	}

	public boolean hasAcceptedConsent() {
		SharedPreferences sharedPrefs = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean("OKTERMO", false);				
	}

	/**
	 * Returns the SIM country ISO code trimmed and upper-cased. If the SIM reports null, it tries
	 * the network country instead, but only on non-CDMA phones. It returns null when neither
	 * source gives a value, and any exception from the telephony service is swallowed.
	 */
	public String getSimCountryCode() {
		String simCountry = null;
		try {
			TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);

			simCountry = manager.getSimCountryIso();
			if (simCountry != null)
				return simCountry.trim().toUpperCase(Locale.US);

			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				simCountry = manager.getNetworkCountryIso();
				if (simCountry != null)
					return simCountry.trim().toUpperCase(Locale.US);
			}

		} catch (Exception e) {}

		return simCountry;
	}

	public void saveConsent(boolean result) {
		SharedPreferences sharedPrefs = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorSharedPrefs = sharedPrefs.edit();
		editorSharedPrefs.putBoolean("OKTERMO", result);
		// commit writes synchronously, so the stored choice is already on disk when the dialog
		// callbacks go on to build views or shut down.
		editorSharedPrefs.commit();
	}

	/**
	 * With initViewsOnAccept true, accepting builds the main views. The revoke path passes false
	 * because the views already exist.
	 */
	public void showConsentDialog(String buttonLeftText,final String buttonRightText, final boolean initViewsOnAccept){

		try (InputStream inputStream = activity.getResources().openRawResource(R.raw.consent)) {

			// The whole raw resource is read with one read call sized by available(), then decoded
			// with the platform default charset.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			String consentText = new String(buffer);			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_LIGHT); 									
			builder.setTitle(activity.getString(R.string.app_name));  							      		 
			// With cancel disabled, back or an outside tap cannot dismiss the dialog, so the user
			// must pick one of the two buttons.
			builder.setCancelable(false);
			TextView tv = new TextView(activity);
			tv.setPadding(5, 0, 4, 0);
			tv.setGravity(android.view.Gravity.CENTER);
			tv.setText(consentText);
			SpannableString s = new SpannableString(consentText);
			// Linkify only turns web URLs into clickable spans; LinkMovementMethod is what lets
			// taps on them open the links.
			Linkify.addLinks(s, Linkify.WEB_URLS);
			tv.setText(s);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			builder.setView(tv);
			builder.setNegativeButton(buttonLeftText,
					new DialogInterface.OnClickListener() {				

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining stores false and then calls the activity's onDestroy,
							// which releases the sound players and ends the process.
							saveConsent(false);	
							activity.onDestroy();
						}
					});
			builder.setPositiveButton(buttonRightText,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveConsent(true);	
							if(initViewsOnAccept)activity.initViews();
						}
					});

			builder.show(); 

		} catch (Exception e) {}

	}

	public void scheduleConsentCheck(){
		handler.postDelayed(new Runnable(){
			public void run(){

				if(!hasAcceptedConsent()){

					try{
						getSimCountryCode();						
					}catch (Exception e) {}

					// On first run, true is passed so that accepting builds the main views.
					showConsentDialog("NO, Leave.","YES, Continue.",true);


				}else{
					// Consent is already stored, so the dialog is skipped and the views are built
					// directly.
					activity.initViews();
				}



			}
		},500);	

	}




}
