/*
 * Shows a native express ad inside a fragment with a close button, and removes the fragment when
 * the button is clicked or when the ad is closed or sends the user out of the app. onCreateView
 * applies the saved locale, inflates the layout, wires the button and starts loading the ad, and
 * the listener records a successful load in adReceived.
 */
package com.kb.Carrom3D.GameSelection;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

public class NativeAdFragment extends Fragment implements View.OnClickListener {
    /**
     * Set to true only by onAdLoaded; a failed load leaves it false.
     */
    public boolean adReceived = false;

    public NativeAdFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Activity ctx = getActivity();
        if (ctx != null) {
            Settings.SetLocale(ctx);
        }
        // Without a container there is nowhere to show the view, so no layout is inflated and no
        // ad is requested.
        if (container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.nativead, container, false);
        Button btnClose = (Button) rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);
        NativeExpressAdView adView = (NativeExpressAdView) rootView.findViewById(R.id.adView);
        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
                addTestDevice("ABDB8A89FA8B9B511C7817CAA9ACE437")
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        // Closing the ad and leaving the app both remove the fragment, the same as the close
        // button.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adReceived = true;
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
                dismissNative();
            }

            @Override
            public void onAdLeftApplication() {
                dismissNative();
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        dismissNative();
    }

    public void dismissNative() {
        // Needs the fragment to still be attached, since it goes through getActivity(); commit
        // schedules the removal rather than doing it at once.
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

}
