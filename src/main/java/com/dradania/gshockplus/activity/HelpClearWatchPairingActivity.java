/*
 * Shows per-watch instructions for clearing the watch's pairing, each model's text built by
 * joining HTML string resources with blank lines into styled text. Several models share the same
 * paragraphs, so the builders reuse decoded resource strings. When the launching intent names a
 * known device type, the general guide figure, name groups and dividers are hidden and only that
 * model's section stays visible. Otherwise every section is shown, and the model buttons scroll
 * the view to the matching section.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GshockplusUtil;

public class HelpClearWatchPairingActivity extends GshockplusActivityBase {
	/*
	 *  Define constants for Intent extra.
	 */
	// Target device type for help
	public static final String EXTRA_DEVICE_TYPE  = "extra_device_type";
		
	/**
	 * Assigned in onCreate after the layout is set; the click listener reads it, which is safe
	 * because the buttons only get the listener after this assignment.
	 */
	ScrollView mScrollView = null;
	
    /*
     * Constructor
     */
	public HelpClearWatchPairingActivity() {
		// Ties this screen to its own screen type; KEEP is passed to the base class, whose
		// handling is defined there.
		super(ScreenType.HELP_CLEAR_WATCH_PAIRING, ActivityType.KEEP);
	}

    /*
     * Override methods
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_clear_watch_pairing);  
		mScrollView = (ScrollView)findViewById(R.id.scroll_view);

        // Set HTML text 
		// for button_help_gba_400, button_help_gb_6900a
		String htmlOne1 = this.getString(R.string.help_clear_one_pairing_desc1);
		String htmlOne2 = this.getString(R.string.help_clear_one_pairing_desc2);
		
		// Each paragraph is decoded separately with Html.fromHtml, so markup in one resource
		// cannot leak into the next.
		SpannableStringBuilder ssbOne = new SpannableStringBuilder();
		ssbOne.append(Html.fromHtml(htmlOne1));
		// Decoding two break tags yields two line breaks, which puts a blank line between
		// paragraphs.
		ssbOne.append(Html.fromHtml("<br /><br />"));
		ssbOne.append(Html.fromHtml(htmlOne2));
		
        // for button_help_gb_6900b_and_gb_x6900b
		String htmlTen1 = this.getString(R.string.help_clear_ten_pairing_desc1);
		String htmlTen2 = this.getString(R.string.help_clear_ten_pairing_desc2);
		String htmlTen3 = this.getString(R.string.help_clear_ten_pairing_desc3);

		SpannableStringBuilder ssbTen = new SpannableStringBuilder();
		ssbTen.append(Html.fromHtml(htmlTen1));
		ssbTen.append(Html.fromHtml("<br /><br />"));
		ssbTen.append(Html.fromHtml(htmlTen2));
		ssbTen.append(Html.fromHtml("<br /><br />"));
		ssbTen.append(Html.fromHtml(htmlTen3));
		
		// for button_help_gb_5600b
		String htmlGB5600B1 = this.getString(R.string.help_clear_gb_5600b_pairing_desc1);
		// Loaded here but used only for the GB-5600A text further down.
		String htmlGB5600A1 = this.getString(R.string.help_clear_gb_5600a_pairing_desc1);
		// The GB-5600B text is its own first paragraph followed by the same second and third
		// paragraphs as the six-key text.
		SpannableStringBuilder ssbGB5600B = new SpannableStringBuilder();
		ssbGB5600B.append(Html.fromHtml(htmlGB5600B1));
		ssbGB5600B.append(Html.fromHtml("<br /><br />"));
		ssbGB5600B.append(Html.fromHtml(htmlTen2));
		ssbGB5600B.append(Html.fromHtml("<br /><br />"));
		ssbGB5600B.append(Html.fromHtml(htmlTen3));
		
		// for button_help_gb_5600a
		SpannableStringBuilder ssbGB5600A = new SpannableStringBuilder();
		ssbGB5600A.append(Html.fromHtml(htmlGB5600A1));
		ssbGB5600A.append(Html.fromHtml("<br /><br />"));
		ssbGB5600A.append(Html.fromHtml(htmlOne2));

        // Set SpannableStringBuilder
		TextView textGB5600ADesc = (TextView)findViewById(R.id.text_clear_gb_5600a_pairing_desc);
        textGB5600ADesc.setText(ssbGB5600A);
		TextView textGB6900ADesc = (TextView)findViewById(R.id.text_clear_gb_6900a_pairing_desc);
        // The same ssbOne instance is set on both this view and the GBA-400 view below, so those
        // two sections always show identical text.
        textGB6900ADesc.setText(ssbOne);
		TextView textGB5600BDesc = (TextView)findViewById(R.id.text_clear_gb_5600b_pairing_desc);
        textGB5600BDesc.setText(ssbGB5600B);
		TextView textGB6900BDesc = (TextView)findViewById(R.id.text_clear_gb_6900b_and_gb_x6900b_pairing_desc);
        textGB6900BDesc.setText(ssbTen);
		TextView textGBA400Desc = (TextView)findViewById(R.id.text_clear_gba_400_pairing_desc);
        textGBA400Desc.setText(ssbOne);
        
        // Set button listener
        this.findViewById(R.id.button_help_gb_5600a).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_gb_6900a).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_gb_5600b).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_gb_6900b_and_gb_x6900b).setOnClickListener(mOnClickListener);
        this.findViewById(R.id.button_help_gba_400).setOnClickListener(mOnClickListener);
        
        Intent intent = this.getIntent();

        // This is null when the extra is absent, as when HelpRepairingActivity was opened without
        // a device. Then all five flags are false and the full multi-model page stays as laid out.
        GshockplusUtil.DeviceType deviceType = (GshockplusUtil.DeviceType) intent.getSerializableExtra(EXTRA_DEVICE_TYPE);
        
        boolean isGB5600A = (deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY);
        boolean isGB6900A = (deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_3KEY);
        boolean isGB5600B = (deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_2KEY);
        boolean isGB6900B = (deviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_3KEY);
        boolean isGBA400 = (deviceType == GshockplusUtil.DeviceType.GMIX_GBA_400);

        // At most one flag can be true because each compares against a different constant, so
        // exactly one section remains visible when this branch runs.
        if (isGB5600A || isGB6900A || isGB5600B || isGB6900B || isGBA400) {
        	// Hide figures and group layouts
            this.findViewById(R.id.image_fig_guide_watch).setVisibility(View.GONE);
            this.findViewById(R.id.layout_watch_name_group1).setVisibility(View.GONE);
            this.findViewById(R.id.layout_watch_name_group2).setVisibility(View.GONE);
        	// Hide dividers
            this.findViewById(R.id.layout_divider1).setVisibility(View.GONE);
            this.findViewById(R.id.layout_divider2).setVisibility(View.GONE);
            this.findViewById(R.id.layout_divider3).setVisibility(View.GONE);
            this.findViewById(R.id.layout_divider4).setVisibility(View.GONE);

            
            // Show only target explanation
            this.findViewById(R.id.layout_help_gb_5600a).setVisibility(
            		isGB5600A ? View.VISIBLE : View.GONE);
            this.findViewById(R.id.layout_help_gb_6900a).setVisibility(
            		isGB6900A ? View.VISIBLE : View.GONE);
            this.findViewById(R.id.layout_help_gb_5600b).setVisibility(
            		isGB5600B ? View.VISIBLE : View.GONE);
            this.findViewById(R.id.layout_help_gb_6900b_and_gb_x6900b).setVisibility(
            		isGB6900B ? View.VISIBLE : View.GONE);
            this.findViewById(R.id.layout_help_gba_400).setVisibility(
            		isGBA400 ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * Button listener
     */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each case scrolls vertically so the matching section's top edge, measured within its
			// parent view, becomes the scroll position; the x offset stays 0.
			switch (v.getId()) {
			case R.id.button_help_gb_5600a:
	        	mScrollView.scrollTo(0, findViewById(R.id.layout_help_gb_5600a).getTop());
				break;
				
			case R.id.button_help_gb_6900a:
	        	mScrollView.scrollTo(0, findViewById(R.id.layout_help_gb_6900a).getTop());
				break;
				
			case R.id.button_help_gb_5600b:
				mScrollView.scrollTo(0, findViewById(R.id.layout_help_gb_5600b).getTop());
				break;
				
			case R.id.button_help_gb_6900b_and_gb_x6900b:
			    mScrollView.scrollTo(0, findViewById(
			    		R.id.layout_help_gb_6900b_and_gb_x6900b).getTop());
				break;
				
			case R.id.button_help_gba_400:
				mScrollView.scrollTo(0, findViewById(R.id.layout_help_gba_400).getTop());
				break;
				
			default:
				break;
			}
		}
	};
}
