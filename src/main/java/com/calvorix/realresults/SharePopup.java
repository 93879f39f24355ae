/*
 * A bottom share sheet built from alert_dialog. From three flags, the constructor chooses which
 * share slots show and which slot is relabeled "Add Contact". It routes all six buttons to one
 * click listener the caller supplies and sets up a full-width, focusable popup. A release above
 * the content block dismisses the popup, using the same touch pattern as HelpDialogPopup.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;

public class SharePopup extends PopupWindow {

    private View rootView;
    private Button facebookButton,twitterButton,smsButton,emailButton,cancelButton,addContactButton;


    public SharePopup(Activity activity, View.OnClickListener itemsOnClick, boolean isUserDetail, boolean hasAlternateInfomation, String activityData) {
        super(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.alert_dialog, null);

        //init elements..
        facebookButton = (Button) rootView.findViewById(R.id.btn_facebook);
        twitterButton = (Button) rootView.findViewById(R.id.btn_twitter);
        smsButton = (Button) rootView.findViewById(R.id.btn_sms);
        emailButton = (Button) rootView.findViewById(R.id.btn_email);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        addContactButton = (Button) rootView.findViewById(R.id.btn_add_to_contact);

        RelativeLayout emailLayout = (RelativeLayout) rootView.findViewById(R.id.emaillayout);
        RelativeLayout facebookLayout = (RelativeLayout)rootView.findViewById(R.id.facebooklayout);
        RelativeLayout twitterLayout = (RelativeLayout)rootView.findViewById(R.id.twitterlayout);

        TextView facebookText = (TextView)rootView.findViewById(R.id.facebookstatictext);
        TextView shareText = (TextView)rootView.findViewById(R.id.sharestatictext);


        RelativeLayout addToContactLayout = (RelativeLayout) rootView.findViewById(R.id.addToContactlayout);
        TextView sms = (TextView)rootView.findViewById(R.id.smsstatictext);



        // When isUserDetail is true, nothing is relabeled or hidden, so the layout's default texts
        // and visibilities stand.
        if(!isUserDetail){
            //set text..
            shareText.setText("Share Profile");
            if(hasAlternateInfomation){
                // activityData is compared with the string "0". Any other value, not just "1",
                // takes this branch.
                if(!activityData.equalsIgnoreCase("0")){
                    //use the facebook slot for add contact, hide twitter and add-to-contact..
                    facebookLayout.setVisibility(View.VISIBLE);
                    facebookButton.setBackgroundResource(R.mipmap.add_contact);
                    facebookText.setText("Add Contact");

                    twitterLayout.setVisibility(View.GONE);
                    addToContactLayout.setVisibility(View.GONE);
                }
                else {
                    //use the sms slot for add contact, hide email, facebook and twitter..
                    smsButton.setBackgroundResource(R.mipmap.add_contact);
                    sms.setText("Add Contact");

                    emailLayout.setVisibility(View.GONE);
                    facebookLayout.setVisibility(View.GONE);
                    twitterLayout.setVisibility(View.GONE);
                }
            }
            else {
                //use the facebook slot for add contact and hide twitter..
                facebookButton.setBackgroundResource(R.mipmap.add_contact);
                facebookText.setText("Add Contact");
                twitterLayout.setVisibility(View.GONE);
            }
        }


        // set the listeners for popup buttons
        facebookButton.setOnClickListener(itemsOnClick);
        twitterButton.setOnClickListener(itemsOnClick);
        smsButton.setOnClickListener(itemsOnClick);
        emailButton.setOnClickListener(itemsOnClick);
        cancelButton.setOnClickListener(itemsOnClick);
        addContactButton.setOnClickListener(itemsOnClick);

        // initialize popup-window. Popup Width and Height can be configured from here
        this.setContentView(rootView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);     // Set popup view animation Style Here
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        this.setBackgroundDrawable(dw);

        // dismiss the popup when the user taps above its content
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dismisses only on ACTION_UP above pop_layout's top. For example, with a top of
                // 500, a release at y 120 closes the popup.
                int height = rootView.findViewById(R.id.pop_layout)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) dismiss();
                }
                return true;
            }
        });
    }
}
