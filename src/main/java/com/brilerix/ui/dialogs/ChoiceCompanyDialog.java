/*
 * Shows a full-screen dialog listing two fixed company entries in a vertical RecyclerView. The
 * constructor sizes and dims the window before show(). onCreate then inflates the layout and wires
 * the adapter, whose callback toasts the chosen string and closes the dialog.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.ChoiceCompanyAdapter;

import java.util.ArrayList;

public class ChoiceCompanyDialog extends AlertDialog{

	private Context _context;
	private RecyclerView _recyclerView;
	private ArrayList<String> _companyList;
	private int top;
	public ChoiceCompanyDialog(Context context) {
		super(context, R.style.TiDialogGlobal);
		_context = context;
		_companyList = new ArrayList<>();
		_companyList.add("company-one.example");
		_companyList.add("company-two.example");
		
		setCancelable(true);
        setCanceledOnTouchOutside(false);
        
        // Window size comes from the display metrics in pixels, so the dialog covers the whole
        // screen, for example 1080 by 1920 on such a display. dimAmount 0.3 only takes effect
        // because FLAG_DIM_BEHIND is added below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = _context.getResources().getDisplayMetrics().widthPixels;
        params.height = _context.getResources().getDisplayMetrics().heightPixels;
        params.dimAmount  = 0.3f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_company);
        initFindView();
    }
    
    /**
     * Runs from onCreate after setContentView, because findViewById returns the RecyclerView only
     * once the layout is inflated.
     */
    private void initFindView() {
    	_recyclerView = (RecyclerView) findViewById(R.id.dialog_choice_company_rv);
    	_recyclerView.setLayoutManager(new LinearLayoutManager(_context));
    	_recyclerView.setAdapter(new ChoiceCompanyAdapter("company-one.example", _companyList, new TiCallback<String>() {
			
			@Override
			public void process(String response) {
				BrilerixApplication.getInstance().shortToast(response);
				dismiss();
			}
		}));
    }

    public void setDialogWidth(){
    }
}
