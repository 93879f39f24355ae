/*
 * A bottom popup offering picture-source choices. The constructor inflates help_alter_dialog,
 * fills in the title and first two buttons according to the dialog type, and wires all five
 * buttons to one click listener the caller supplies. It then sets the window up as a full-width,
 * focusable sheet over a translucent dark backdrop. A touch listener on the root view dismisses
 * the popup when a tap is released above the content block.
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
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;

public class HelpDialogPopup extends PopupWindow {

    private View dialogView;
    private TextView titleText;
    private Button takePhotoButton,galleryButton,extraButtonOne,extraButtonTwo,cancelButton;
    String actionType;

    /**
     * dialogType "photo" and "list_photo" (ignoring case) differ only in the title. Any other
     * value keeps the layout's own texts and leaves both extra buttons visible.
     */
    public HelpDialogPopup(Activity activity, View.OnClickListener itemsOnClick, String dialogType) {
        super(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.help_alter_dialog, null);

        //init elements..
        titleText = (TextView)dialogView.findViewById(R.id.sharestatictext);
        takePhotoButton = (Button) dialogView.findViewById(R.id.btn0);
        galleryButton = (Button) dialogView.findViewById(R.id.btn1);
        extraButtonOne = (Button) dialogView.findViewById(R.id.btn2);
        extraButtonTwo = (Button) dialogView.findViewById(R.id.btn3);
        cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        actionType = dialogType;

        //init text
        if(actionType.equalsIgnoreCase("photo")){
            titleText.setText("Upload Profile Picture");
            takePhotoButton.setText("Take Photo");
            galleryButton.setText("Select from Gallery");

            extraButtonOne.setVisibility(View.GONE);
            extraButtonTwo.setVisibility(View.GONE);
        }
        else if(actionType.equalsIgnoreCase("list_photo")){
            titleText.setText("Upload List Image");
            takePhotoButton.setText("Take Photo");
            galleryButton.setText("Select from Gallery");

            extraButtonOne.setVisibility(View.GONE);
            extraButtonTwo.setVisibility(View.GONE);
        }

        // set the listeners for popup buttons
        takePhotoButton.setOnClickListener(itemsOnClick);
        galleryButton.setOnClickListener(itemsOnClick);
        extraButtonOne.setOnClickListener(itemsOnClick);
        extraButtonTwo.setOnClickListener(itemsOnClick);
        cancelButton.setOnClickListener(itemsOnClick);

        // initialize popup-window. Popup Width and Height can be configured from here
        this.setContentView(dialogView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);     // Set popup view animation Style Here
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        this.setBackgroundDrawable(dw);

        // dismiss the popup when the user taps above its content
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pop_layout's top is measured in the root view's coordinates, the same frame as
                // event.getY(). For example, with a top of 600, a release at y 300 dismisses the
                // popup, while one at y 700 inside the content does not.
                int height = dialogView.findViewById(R.id.pop_layout)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) dismiss();
                }
                // Returning true consumes every touch on the root view, including touches that do
                // not dismiss.
                return true;
            }
        });
    }
}
