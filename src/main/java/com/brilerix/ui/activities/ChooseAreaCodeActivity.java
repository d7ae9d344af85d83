/*
 * Shows a list of country calling codes and returns the tapped country's name and code. A
 * background thread parses a plist asset with SAX into PlistHandler's static list, then posts
 * initData to the UI thread. initData copies that list and binds a RecyclerView adapter over the
 * copy. A row tap sets the result and finishes the activity.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.utils.PlistHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ChooseAreaCodeActivity extends SwipeBackActivity {

    private ArrayList<PlistHandler.Area_Code> _list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Thread(new Runnable() {
            @Override
            public void run() {

                SAXParserFactory spf=SAXParserFactory.newInstance();

                PlistHandler handler=new PlistHandler();
                // The static list is cleared before each parse, so opening the screen again does
                // not add a second copy of every entry.
                PlistHandler._myList.clear();

                InputStream inputSource=null;
                try{
                    XMLReader xr=spf.newSAXParser().getXMLReader();
                    xr.setContentHandler(handler);
                    inputSource=getAssets().open("files/country_code.plist");
                    xr.parse(new InputSource(inputSource));

                    // Runs only after a successful parse; if parsing throws, the list is never
                    // bound and the screen stays empty.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initData();
                        }
                    });

                }catch(Exception ex){
                    // Parse and asset errors are only printed; the stream is still closed in
                    // finally.
                    ex.printStackTrace();
                }finally{
                    if(inputSource!=null){
                        try{
                            inputSource.close();
                        }catch(IOException ignored){
                        }
                    }
                }
            }
        }).start();

        // The posted initData runs on the UI thread only after onCreate returns, so the layout is
        // already set when it looks up the RecyclerView.
        setContentView(R.layout.activity_choose_area_code);


    }

    private void initData() {
        _list = new ArrayList<>();
        // The copy keeps the adapter's data apart from the static list, which a later parse clears
        // and refills.
        _list.addAll(PlistHandler._myList);

        RecyclerView rv = (RecyclerView)this.findViewById(R.id.act_choose_area_code_rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new RecyclerView.Adapter<ChooseAreaCodeHolder>() {

            @Override
            public ChooseAreaCodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_country_code, parent, false);
                return new ChooseAreaCodeHolder(view);
            }

            @Override
            public void onBindViewHolder(ChooseAreaCodeHolder holder, int position) {
                final PlistHandler.Area_Code country_code = _list.get(position);

                TextView tvName = (TextView)holder.itemView.findViewById(R.id.item_choose_area_code_name);
                tvName.setText(country_code.name);
                TextView tvNumber = (TextView)holder.itemView.findViewById(R.id.item_choose_area_code_number);
                tvNumber.setText("+" + country_code.code);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ChooseAreaCodeActivity.this, getIntent().getClass());
                        intent.putExtra("country", country_code.name);
                        // The code goes back as an Integer extra and the name as a String, with
                        // RESULT_OK.
                        intent.putExtra("code", Integer.valueOf(country_code.code));

                        setResult(RESULT_OK, intent);
                        ChooseAreaCodeActivity.this.finish();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return _list.size();
            }
        });
    }


    class ChooseAreaCodeHolder extends RecyclerView.ViewHolder {
        public ChooseAreaCodeHolder(View itemView) {
            super(itemView);
        }
    }
}
