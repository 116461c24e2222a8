/*
 * Shows a full-screen list of term titles, built from the portrait or landscape layout depending
 * on device orientation, and rebuilt when the orientation changes. setTermsList fills the term
 * list and a matching list of titles that NPPlateAdapter displays. A tapped row opens the term's
 * text in an NPWebDialogTitleBar, loaded from the page server by term ID. setTermsList therefore
 * needs to run before the dialog is shown.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.model.NXToyTerm;

public class NPTermsListDialog extends NPDialogFragment implements NPPlateAdapter.ItemClickListener {
    public static final String TAG = "NPTermsListDialog";

    /**
     * termsList and itemList are matched by index, so a clicked position in the adapter selects
     * the term.
     */
    private List<NXToyTerm> termsList;
    private ArrayList<String> itemList = new ArrayList<String>();

    public static final String KEY_TITLE = "title";

    public static NPTermsListDialog newInstance(String title){
    	NPTermsListDialog dialog = new NPTermsListDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_TITLE, title);
        dialog.setArguments(args);

        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	final Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // Uses the current orientation so the first layout matches the screen.
        setLayout(dialog, getActivity().getResources().getConfiguration().orientation);
        
        return dialog;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole content view, the close listener and the adapter for the new
        // orientation.
        setLayout(getDialog(), newConfig.orientation);
    }
    
    @Override
    public void onItemClick(int position) {
        NXToyTerm item = termsList.get(position);
        
        // The URL is the page server URL followed by "/term/text/" and the term's termID.
        String url = NXToyRequestType.getPageServerURL() + "/term/text/" + item.termID;
        NPWebDialogTitleBar dialog = NPWebDialogTitleBar.newInstance(item.title, url); 
        dialog.show(this.getActivity().getFragmentManager(), "NPWebDialogTitleBar");
    }
    
    /**
     * 약관 리스트
     */
    public void setTermsList(List<NXToyTerm> list){
    	if(list != null){
    		this.termsList = list;
    		
    		for (NXToyTerm item : list) {
    			itemList.add(item.title);
			}
    	} else {
    		this.termsList = new ArrayList<NXToyTerm>();
    	}
    }
    
    /**
     * setContentView replaces the previous views, so the title, the close listener and the adapter
     * are all set up again on each call.
     */
    private void setLayout(final Dialog dialog, int orientation){
    	// 디바이스 가로 세로 감지
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
        	dialog.setContentView(R.layout.plate_portrait);
        }else{
        	dialog.setContentView(R.layout.plate_landscape);
        }
        
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        // Layout 초기화
        TextView title = (TextView) dialog.findViewById(R.id.title);
        RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);
        
        title.setText(getArguments().getString("title"));
        backBtn.setVisibility(View.GONE);
                        
        // 닫기 버튼 이벤트 리스너
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        // The adapter gets the dialog and itemList to fill in the rows, and it reports clicks back
        // through onItemClick.
        NPPlateAdapter adapter = new NPPlateAdapter(getActivity(), dialog, itemList);
        
        adapter.setOnItemClickListener(this);
        
        adapter.setBackground(Color.BLACK);
        adapter.showItem(orientation);

    }
}
