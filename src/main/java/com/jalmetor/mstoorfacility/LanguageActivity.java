/*
 * Lets the user pick English or Arabic, then restarts the app in that language. The two row
 * listeners restyle both rows so only the tapped one is highlighted, and they record its code in
 * _language. The proceed listener shows a spinner and makes itself unclickable. Five seconds later
 * it passes the code to LocaleHelper and relaunches the launcher activity in a fresh task before
 * ending the process.
 */
package com.jalmetor.mstoorfacility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalmetor.mstoorfacility.Elements.PoppinsTextNormal;
import com.jalmetor.mstoorfacility.Utils.LocaleHelper;

public class LanguageActivity extends AppCompatActivity {

    private RelativeLayout relativeEnglish, relativeArabic;
    private PoppinsTextNormal textEnglish, textArabic;
    private ImageView checkEnglish, checkArabic;
    /**
     * Defaults to "ar", so pressing proceed without tapping either row applies Arabic.
     */
    private String _language = "ar";
    private LinearLayout proceed;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        relativeEnglish = findViewById(R.id.relativeEnglish);
        relativeArabic = findViewById(R.id.relativeArabic);
        textEnglish = findViewById(R.id.textEnglish);
        textArabic = findViewById(R.id.textArabic);
        checkEnglish = findViewById(R.id.checkEnglish);
        checkArabic = findViewById(R.id.checkArabic);
        proceed = findViewById(R.id.proceed);
        progressBar = findViewById(R.id.progressBar);

        // Each row listener resets the other row to the white style first, so after any tap only
        // the tapped row shows the green style and check mark.
        relativeEnglish.setOnClickListener(v -> {
            relativeArabic.setBackgroundResource(R.drawable.round_white);
            textArabic.setTextColor(getResources().getColor(R.color.soft_black));
            checkArabic.setVisibility(View.GONE);

            relativeEnglish.setBackgroundResource(R.drawable.round_green);
            textEnglish.setTextColor(getResources().getColor(R.color.white));
            checkEnglish.setVisibility(View.VISIBLE);

            _language = "en";
        });

        relativeArabic.setOnClickListener(v -> {
            relativeEnglish.setBackgroundResource(R.drawable.round_white);
            textEnglish.setTextColor(getResources().getColor(R.color.soft_black));
            checkEnglish.setVisibility(View.GONE);

            relativeArabic.setBackgroundResource(R.drawable.round_green);
            textArabic.setTextColor(getResources().getColor(R.color.white));
            checkArabic.setVisibility(View.VISIBLE);

            _language = "ar";
        });

        proceed.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            proceed.setClickable(false);
            proceed.setFocusable(false);
            // _language is read when the delayed task runs, not when proceed is tapped, because
            // the row listeners stay active during the five-second wait and a later tap still
            // changes the applied language.
            proceed.postDelayed(() -> {
                manageLocale(_language);
            }, 5000);
        });

    }

    private void manageLocale(String _language) {
        LocaleHelper.setLocale(this, _language);

        restartApp();
    }

    private void restartApp() {
        // makeRestartActivityTask clears the existing task and starts the launch activity as its
        // new root, and the process is then ended so nothing from the old run stays in memory.
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(Intent.makeRestartActivityTask(i.getComponent()));
        Runtime.getRuntime().exit(0);
    }

}
