/*
 * Lets the user reorder categories, and the providers inside each category, by drag and drop, then
 * posts the new order to a server. onCreate parses the JSON passed in the launching intent into
 * dataSource, a flat list where each category row is followed by its provider rows. At first it
 * shows only the category rows. Drops and taps edit dataSource, then rebuildVisibleRows refills
 * showListOfItems, the list that ProviderAdapter draws, and the adapter is told to refresh. Save
 * runs SaveOrderTask, which sends dataSource in its current order and reports the server's answer
 * in a dialog.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.DragAndDropListView.DragNDropAdapter;
import com.norlator.DragAndDropListView.DragNDropListView;
import com.norlator.config.Endpoints;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back arrow and the Save label. The caller gets RESULT_OK
 * whether the screen is left by the back arrow, the back key or a successful save.
 */
public class SortProviders extends Activity implements View.OnClickListener{
	
	/**
	 * Every row for this screen in save order: each category map (is_category "1") is followed by
	 * its provider maps (is_category "0"). Drop handlers replace this field with a new list, so
	 * code must read the field each time rather than keep a reference to an older list.
	 */
	ArrayList<HashMap<String, String>> dataSource = new ArrayList<HashMap<String, String>>();
	/**
	 * The rows now on screen. The adapter holds this very list, so it is cleared and refilled in
	 * place and never reassigned. Its maps are the same objects as those in dataSource.
	 */
	ArrayList<HashMap<String, String>> showListOfItems = new ArrayList<HashMap<String, String>>();
	
	DragNDropListView listView;
	ProviderAdapter adapter;
	ProgressDialog progressDialog = null;
	/**
	 * Created in onCreate; used here for its online check, stream reading and runGarbageCollection
	 * calls.
	 */
	ActivityTracker store;
	
	/**
	 * Read from the vendor_id extra and sent back unchanged as the vendor_id post parameter.
	 */
	String vendorId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sort_providers);

        store = new ActivityTracker(SortProviders.this);
        store.runGarbageCollection();
        
        // The top bar takes its colour from the primary_color preference, which must be a string
        // Color.parseColor accepts, such as "#RRGGBB".
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    	String primary_color = settings.getString("primary_color", "");
        
    	RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.top_bar);
        top_bar.setBackgroundColor(Color.parseColor(primary_color));

        ImageView back = (ImageView)findViewById(R.id.back);
        TextView Save = (TextView)findViewById(R.id.Save);
        	
        back.setOnClickListener(this);
        Save.setOnClickListener(this);
                
        Bundle extras = getIntent().getExtras();
        String responseStr = "";
        int position = 0;
        
        // Without extras, dataSource stays empty and the list shows no rows.
        if (extras != null) {
        	vendorId = extras.getString("vendor_id");
        	
        	responseStr = extras.getString("responseStr");
        	JSONObject jsonobj;
        	 
        	try {
				jsonobj = new JSONObject(responseStr);
				// The payload holds two arrays: categories, each with a count, and providers laid
				// out in category order. Each category therefore consumes the next count providers
				// in turn.
				JSONArray categories = jsonobj.getJSONArray("category");
				JSONArray provider = jsonobj.getJSONArray("provider");
							    	
				for(int i=0; i<categories.length(); i++) {
					 JSONObject jsonobjRow;
					 jsonobjRow = categories.getJSONObject(i);
					 String category_id = jsonobjRow.getString("id");
					 String category_name = jsonobjRow.getString("category_name");
					 String count = jsonobjRow.getString("count");

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("is_category", "1");
					map.put("category_id", category_id);
					map.put("category_name", category_name);
					map.put("count", count);
					map.put("show_providers", "0");		
					dataSource.add(map);
					
      			Logger.logInfo("error", "category_id="+category_id+", index="+position+", to index="+(position+Integer.parseInt(count)) );
					
					// position is the running offset into the provider array. For example, with
					// counts "2" and "3", the first category reads providers 0 and 1, position
					// becomes 2, and the second reads providers 2, 3 and 4.
					for(int k=position; k<(position+Integer.parseInt(count)); k++) {
						 
						Logger.logInfo("k", "="+k);
						 jsonobjRow = provider.getJSONObject(k);
						Logger.logInfo("jsonobj", jsonobjRow+"");

						 /* check the subcategory_id of the provider */
						 String check_subcategory_id = jsonobjRow.getString("subcategory_id");
						 
						 // A provider whose subcategory_id differs from this category's id gets no
						 // row, yet it still uses up one slot of the count.
						 if(check_subcategory_id.equalsIgnoreCase(category_id)) {
					 		
							 String provider_id = jsonobjRow.getString("id");
							 String name = jsonobjRow.getString("name");
							 String company = jsonobjRow.getString("company");
							 String temp_category_id = jsonobjRow.getString("category_id");
							 String category = jsonobjRow.getString("category");
							 String subcategory = jsonobjRow.getString("subcategory");
							 String list_name_on = jsonobjRow.getString("list_name_on");
							 String is_user_provider = jsonobjRow.getString("is_user_provider");
							 String lock = jsonobjRow.getString("lock");
							 String show = jsonobjRow.getString("show");
				     		 
				     		 Logger.logInfo("error", "provider_id="+provider_id+", list_name_on="+list_name_on+", name="+name);
				     		 
				     		// With list_name_on "1" and a non-empty name, the label becomes name
				     		// then company: name "Ann" and company "Pipes" give "Ann | Pipes". An
				     		// empty name leaves the company alone.
				     		if(list_name_on.equalsIgnoreCase("1")) {	
				     		  	if(name.length()>0) {
				     			  company = name+" | "+company;
				     			}	
				     		}
				     		
				     		// A provider not added by the user, with neither lock nor show equal
				     		// to "1", is labelled as hidden. For example, "Pipes" becomes "Pipes
				     		// (Hidden)".
				     		if(is_user_provider.equalsIgnoreCase("0")) {
				     			if (!(lock.equalsIgnoreCase("1") || show.equalsIgnoreCase("1"))) {
				     				company = company + " (Hidden)";
				     			}
				     		}
				     		 
							// Provider maps keep subcategory_id so rebuildVisibleRows and the drop
							// handler can tie them to the category row above, whose category_id
							// holds that same value.
							HashMap<String, String> map1 = new HashMap<String, String>();
							map1.put("is_category", "0");
							map1.put("provider_id", provider_id);
							map1.put("company", company);
							map1.put("category_id", temp_category_id);
							map1.put("category", category);
							map1.put("subcategory", subcategory);
							map1.put("subcategory_id", check_subcategory_id);
							dataSource.add(map1);
						 }
					}
					position = position+Integer.parseInt(count);
				}
	 
			} catch (JSONException e) {
				// On a parse error, the rows already added stay in dataSource and are still shown.
				e.printStackTrace();
			}
		}
        
    	Logger.logInfo("in sort provider", "");
    	Logger.logInfo("vendor_id", vendorId);
    	Logger.logInfo("dataSource", dataSource+"");

        // Starts with every category collapsed, since each category map was built with
        // show_providers "0".
        showCategories();        
        Logger.logInfo("showListOfItems.size()", showListOfItems.size()+"");
 
        listView = (DragNDropListView) findViewById(R.id.listProviders);
        listView.setFocusable(true);
        listView.setEnabled(true);
        // The empty from and to arrays leave all binding to ProviderAdapter.getView. R.id.handle
        // is the id returned as the drag handle.
        adapter = new ProviderAdapter(this,
                showListOfItems,
                R.layout.provider_cell,
                new String[]{},
                new int[]{},
                R.id.handle);

        listView.setDragNDropAdapter(adapter);
        
        listView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
 
            @Override
            public void onItemDrop(DragNDropListView parent, View view,
                    int startPosition, int endPosition, long id) {
            	// startPosition and endPosition index showListOfItems, which can differ from
            	// dataSource when categories are collapsed, so rows are located in dataSource by
            	// id below.
            	Logger.logInfo("onItemDrop", "startPosition="+startPosition+", endPosition="+endPosition);
            	
            	int sourceIndex, destinationIndex;
            	int sourceCount, destinationCount;
            	
            	if (startPosition != endPosition) {
            		Logger.logInfo("onItemDrop", "not the same row, update dataSource");
            	
            		String is_category;
            		if (showListOfItems.size() <= 0) {
            			return;
            		}
            		
            		// Only rows of the same kind are moved: a category dropped on a provider, or a
            		// provider dropped on a category, is ignored.
            		is_category = showListOfItems.get(startPosition).get("is_category");
            		if (!is_category.equalsIgnoreCase(showListOfItems.get(endPosition).get("is_category"))) {
            			return;
            		}
            		
            		// Providers may move only within their own subcategory. A drop onto a provider
            		// of another category returns without change.
            		if (is_category.equalsIgnoreCase("0")) {
            			/* move provider */
            			if (!showListOfItems.get(startPosition).get("subcategory_id").equalsIgnoreCase(showListOfItems.get(endPosition).get("subcategory_id"))) {
            				return;
            			}

                		Logger.logInfo("onItemDrop", "move provider");
                		Logger.logInfo("before move dataSource size", dataSource.size()+"");
            			
                		// Provider ids turn the visible positions into dataSource positions.
                		String startId = showListOfItems.get(startPosition).get("provider_id");
            			String endId = showListOfItems.get(endPosition).get("provider_id");
            			
            			for(sourceIndex=0; sourceIndex<dataSource.size(); sourceIndex++) {
            				HashMap<String, String> rowData;
            				rowData = dataSource.get(sourceIndex);

            				if (rowData.get("is_category").equalsIgnoreCase("0")) {
                				if (rowData.get("provider_id").equalsIgnoreCase(startId)) {
                					break;
                				}
            				}
            			}
            			for(destinationIndex=0; destinationIndex<dataSource.size(); destinationIndex++) {
            				HashMap<String, String> rowData;
                			rowData = dataSource.get(destinationIndex);
            				if (rowData.get("is_category").equalsIgnoreCase("0")) {
                				if (rowData.get("provider_id").equalsIgnoreCase(endId)) {
                					break;
                				}
            				}
            			}
            			
            			Logger.logInfo("onItemDrop", "sourceIndex="+sourceIndex+", destinationIndex="+destinationIndex);
            			
            			// The new list is built in three runs: the untouched prefix, the moved
            			// span, and the untouched tail. For example, [A,a1,a2,a3] with a1 (1)
            			// dropped on a3 (3) keeps A, then copies a2 and a3, then a1, giving
            			// [A,a2,a3,a1].
            			ArrayList<HashMap<String, String>> newdataSource = new ArrayList<HashMap<String, String>>();

                		for(int i=0; i<Math.min(sourceIndex, destinationIndex); i++) {
                			Logger.logInfo("onItemDrop", "keep data at index "+i);
                			newdataSource.add(dataSource.get(i));
                		}

                		// Backward example: [A,a1,a2,a3] with a3 (3) dropped on a1 (1) keeps A,
                		// adds a3, then a1 and a2, giving [A,a3,a1,a2].
                		if (sourceIndex > destinationIndex) {
                			/* move backward the source data */
        					Logger.logInfo("onItemDrop", "move data backward ");
        					newdataSource.add(dataSource.get(sourceIndex));
                			Logger.logInfo("onItemDrop", "move data at index "+sourceIndex+" backward to become data at index "+(newdataSource.size()-1));

                			for(int i=destinationIndex; i<sourceIndex; i++) {
                				newdataSource.add(dataSource.get(i));
                    			Logger.logInfo("onItemDrop", "move data at index "+i+" forward to become data at index "+(newdataSource.size()-1));
                			}
                		} else {
                			/* move forward the source data */
        					Logger.logInfo("onItemDrop", "move data forward ");

                			// Moving forward, the rows after the source up to and including the
                			// destination shift up one place, and the source goes after them.
                			for(int i=(sourceIndex+1); i<(destinationIndex+1); i++) {
                				newdataSource.add(dataSource.get(i));
                    			Logger.logInfo("onItemDrop", "keep data at index "+i+", but the index becom "+(newdataSource.size()-1));
                			}

                			newdataSource.add(dataSource.get(sourceIndex));
                			Logger.logInfo("onItemDrop", "move data at index "+sourceIndex+" forward to become data at index "+(newdataSource.size()-1));
                		}
                		// A provider moves alone, so each span ends one past its start. Everything
                		// from the later of the two ends is copied unchanged.
                		int sourceEndIndex, destinationEndIndex;
                		sourceEndIndex = sourceIndex+1;
                		destinationEndIndex = destinationIndex+1;
                		
                		for(int i=Math.max(sourceEndIndex, destinationEndIndex); i<dataSource.size(); i++) {
                			newdataSource.add(dataSource.get(i));
                			Logger.logInfo("onItemDrop", "keep data at index "+i);
                		}
                		
                		Logger.logInfo("after move newdataSource size", newdataSource.size()+"");
                		// The swap must come before rebuildVisibleRows so the visible list follows
                		// the new order. notifyDataSetChanged then resets the adapter's order
                		// array to the rebuilt size.
                		dataSource = newdataSource;
    					newdataSource = new ArrayList<HashMap<String, String>>();

                		rebuildVisibleRows();
                        adapter.notifyDataSetChanged();
                        
                    	Logger.logInfo("after move dataSource size", dataSource.size()+"");
                    	Logger.logInfo("dataSource", dataSource+"");
            		} else {
            			/* move category */
            			
                		Logger.logInfo("onItemDrop", "move category");
                		Logger.logInfo("before move dataSource size", dataSource.size()+"");

            			
                		// Category rows are found by category_id among category rows only, because
                		// provider rows carry the same key.
                		String startId = showListOfItems.get(startPosition).get("category_id");
            			String endId = showListOfItems.get(endPosition).get("category_id");
            			
            			// A category block is the category row plus the provider rows that follow it
            			// in dataSource. The whole block is moved as a unit, spanning index through
            			// index + count.

                		for(sourceIndex=0; sourceIndex<dataSource.size(); sourceIndex++) {
            				HashMap<String, String> rowData;
            				rowData = dataSource.get(sourceIndex);
            				if (rowData.get("is_category").equalsIgnoreCase("1")) {
                				if (rowData.get("category_id").equalsIgnoreCase(startId)) {
                					break;
                				}
            				}
            			}

            			for(destinationIndex=0; destinationIndex<dataSource.size(); destinationIndex++) {
            				HashMap<String, String> rowData;
            				rowData = dataSource.get(destinationIndex);
            				if (rowData.get("is_category").equalsIgnoreCase("1")) {
                				if (rowData.get("category_id").equalsIgnoreCase(endId)) {
                					break;
                				}
            				}
            			}

            			// The block sizes are counted from dataSource rather than taken from the
            			// count field. A provider skipped in onCreate therefore never makes a
            			// block reach into the next category.
            			sourceCount = countProviderRows(dataSource, sourceIndex);
            			destinationCount = countProviderRows(dataSource, destinationIndex);

            			Logger.logInfo("onItemDrop", "sourceIndex="+sourceIndex+", sourceCount="+sourceCount+", destinationIndex="+destinationIndex+", destinationCount="+destinationCount);

            			// Forward example: [A,a1,a2,B,b1,C] with A dropped on B gives sourceCount
            			// 2 and destinationCount 1. B and b1 are copied first, then A, a1 and a2,
            			// then C from index 5, giving [B,b1,A,a1,a2,C].
            			ArrayList<HashMap<String, String>> newdataSource = new ArrayList<HashMap<String, String>>();

                		for(int i=0; i<Math.min(sourceIndex, destinationIndex); i++) {
                			Logger.logInfo("onItemDrop", "keep data at index "+i);
                			newdataSource.add(dataSource.get(i));
                		}

            			// Backward example: [A,a1,B,b1,b2,C] with B dropped on A copies the whole
            			// B block first, then A and a1, then C from index 5, giving
            			// [B,b1,b2,A,a1,C].
            			if (sourceIndex > destinationIndex) {
            				/* move backward the source data */
        					Logger.logInfo("onItemDrop", "move data backward ");
                			
                			for(int i=sourceIndex; i<(sourceIndex+sourceCount+1); i++) {
                				newdataSource.add(dataSource.get(i));
                    			Logger.logInfo("onItemDrop", "keep data at index "+i+" backward to becom data at index "+(newdataSource.size()-1));
                			}
                			
                			for(int i=destinationIndex; i<sourceIndex; i++) {
                				newdataSource.add(dataSource.get(i));
                    			Logger.logInfo("onItemDrop", "move data at index "+i+" forward to become data at index "+(newdataSource.size()-1));
                			}
            			} else {
            				/* move forward the source data */
        					Logger.logInfo("onItemDrop", "move data forward ");

        					// Moving forward, the destination's whole block, including its
        					// providers, is placed before the source block. The dragged category
        					// therefore lands just after the one it was dropped on.
        					int sourceEndIndex = sourceIndex+sourceCount+1;
                			int destinationEndIndex = destinationIndex+destinationCount+1;

                			for(int i=sourceEndIndex; i<destinationEndIndex; i++) {
                				newdataSource.add(dataSource.get(i));
                    			Logger.logInfo("onItemDrop", "keep data at index "+i+", but the index becom "+(newdataSource.size()-1));
                			}

                			for(int i=sourceIndex; i<sourceEndIndex; i++) {
                				newdataSource.add(dataSource.get(i));
                    			Logger.logInfo("onItemDrop", "move data at index "+i+" forward to becom data at index "+(newdataSource.size()-1));
                			}
            			}
                		
                		// The tail starts after whichever block ends later, so no row is copied
                		// twice or dropped.
                		int sourceEndIndex, destinationEndIndex;
                		sourceEndIndex = sourceIndex+sourceCount+1;
                		destinationEndIndex = destinationIndex+destinationCount+1;
                		
                		for(int i=Math.max(sourceEndIndex, destinationEndIndex); i<dataSource.size(); i++) {
                			newdataSource.add(dataSource.get(i));
                			Logger.logInfo("onItemDrop", "keep data at index "+i);
                		}
                		
                		Logger.logInfo("after move newdataSource size", newdataSource.size()+"");
                		dataSource = newdataSource;
    					newdataSource = new ArrayList<HashMap<String, String>>();

                		rebuildVisibleRows();
                        adapter.notifyDataSetChanged();
                        
                    	Logger.logInfo("after move dataSource size", dataSource.size()+"");
                    	Logger.logInfo("dataSource", dataSource+"");
            		}
            	} else {
            		Logger.logInfo("onItemDrop", "the same row, do nothing");
            	}
            }
            
            // When a category starts to drag, an expanded one is collapsed so only its header row
            // moves on screen. Its providers stay after it in dataSource and travel with it on
            // drop.
            @Override
            public void onItemDrag(DragNDropListView parent, View view,
                    int position, long id) {
            	Logger.logInfo("onItemDrag", "position="+position);
            	
            	if (showListOfItems.size() > 0) {
            		// Dragging a provider row, or dragging a category that is already collapsed,
            		// changes nothing here.
            		if (showListOfItems.get(position).get("is_category").equalsIgnoreCase("1")) {
            			String id_selected = showListOfItems.get(position).get("category_id");

            			int index = 0;
            			// This finds the category by id among category rows only. Provider rows also
            			// carry "category_id", so they are skipped.
            			for (HashMap<String, String> item : dataSource) {
            				if (item.get("is_category").equalsIgnoreCase("1") && item.get("category_id").equalsIgnoreCase(id_selected)) {
            					break;
            				}
            				index++;
            			}

            			Logger.logInfo( "error", "category_id id "+id_selected+" index in dataSource "+index);

            			String show_providers = dataSource.get(index).get("show_providers");
            			
            			// A new map with all five category keys replaces the old one, because
            			// later code reads each of them.
            			HashMap<String, String> map = new HashMap<String, String>();

            			if (show_providers.equalsIgnoreCase("1")) {
            				Logger.logInfo( "error", "collapsable category id "+id_selected);

            				map.put("category_id", dataSource.get(index).get("category_id"));
            				map.put("category_name", dataSource.get(index).get("category_name"));
            				map.put("count", dataSource.get(index).get("count"));
            				map.put("show_providers", "0");
            				map.put("is_category", "1");

            				dataSource.set(index, map);
            				rebuildVisibleRows();
            				adapter.notifyDataSetChanged();
            				
            				/* Run garbage collection */
            	    		store.runGarbageCollection();
            			}
            		}
            	}
            	Logger.logInfo("onItemDrag", "end");
            }
 
        });

    }
    
    /**
     * A SimpleAdapter that draws its own cells and keeps a position permutation for the drag list.
     * Its row count always follows the activity's showListOfItems.
     */
    public class ProviderAdapter extends SimpleAdapter implements DragNDropAdapter {

        public ProviderAdapter(Context context,
                ArrayList<HashMap<String, String>> providers, int cellLayoutId,
                String[] strings, int[] is, int handleId) {
            super(context, providers, cellLayoutId, strings, is);
            this.handleId = handleId;

            // order must have one slot per visible row; providers here is the activity's
            // showListOfItems.
            int count = providers.size();
            resetOrder(count);
        }
        
        /**
         * order maps a shown position to a backing position. It is identity after each reset and
         * is permuted only by this adapter's onItemDrop.
         */
        private int[] order;
        private int handleId;

        /**
         * Resets to identity: count 3 gives [0,1,2].
         */
        private void resetOrder(int count) {
            order = new int[count];
            for (int i = 0; i < count; i++) {
                order[i] = i;

            }
        }

        @Override
        public int getDragHandle() {
            return handleId;
        }

        @Override
        public Object getItem(int position) {
           // Item lookups go through order, so after a drop they return the row now at that place.
           return super.getItem(order[position]);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(order[position]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh cell on every call, ignoring convertView, and reads showListOfItems
            // by position directly rather than through order.
            LayoutInflater vi = (LayoutInflater)
        	SortProviders.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = vi.inflate(R.layout.sort_provider_cell, null);
            TextView text = (TextView)convertView.findViewById(R.id.categoryText);
    		ImageView icon = (ImageView)convertView.findViewById(R.id.categoryImage);    	
			RelativeLayout clickRelative = (RelativeLayout)convertView.findViewById(R.id.clickRelative);
			
			// Provider maps hold no category_name key, so for them category_name is null and only
			// the log line reads it.
			String category_id = showListOfItems.get(position).get("category_id");
			String category_name = showListOfItems.get(position).get("category_name");
			
			// Copied to a final local so the click listener below can read this row's position.
			final int index = position;
			
			if(showListOfItems.get(position).get("is_category").equalsIgnoreCase("1")) {		
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

				// The icon file is "categoryid" plus the id plus ".png" in the app's private files
				// directory. If the file is absent, the cell keeps the layout's own image.
				String imagePath = "categoryid"+category_id+".png";
				Logger.logInfo( "error", imagePath);
				File sdImageMainDirectory = getFileStreamPath(imagePath);
				if(sdImageMainDirectory.exists()) {
					Bitmap bitmap;
					ImageStore imageStore = new ImageStore();        		 		
					bitmap = imageStore.loadStoredImage(SortProviders.this, imagePath);
					icon.setImageBitmap(bitmap);
				}
				
		        // SRC_ATOP paints the grey over the icon's opaque pixels only, so the shape is
		        // kept while its colours are replaced.
		        icon.setColorFilter(Color.parseColor("#555555"), PorterDuff.Mode.SRC_ATOP);
		        
		        text.setText(category_name);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so provider text lines up
				// with category text.
				icon.setVisibility(View.INVISIBLE);

		        text.setText(showListOfItems.get(position).get("company"));
			}
			Logger.logInfo("show at category", " "+category_name);
	     	// Tapping a category row toggles whether its providers are shown. Taps on provider
	     	// rows do nothing.
	     	clickRelative.setOnClickListener(new View.OnClickListener() {

        		@Override
        		public void onClick(View v) {
        			
    				Logger.logInfo("click", "on index "+index);

    				if(showListOfItems.get(index).get("is_category").equalsIgnoreCase("1")) {
            			String id_selected = showListOfItems.get(index).get("category_id");

            			// This index shadows the captured position; from here on it is the
            			// category's slot in dataSource.
            			int index = 0;
            			for (HashMap<String, String> item : dataSource) {
            				if (item.get("is_category").equalsIgnoreCase("1") && item.get("category_id").equalsIgnoreCase(id_selected)) {
            					break;
            				}
            				index++;
            			}

            			Logger.logInfo( "error", "category_id id "+id_selected+" index in dataSource "+index);

            			String show_providers = dataSource.get(index).get("show_providers");
            			
            			HashMap<String, String> map = new HashMap<String, String>();

            			if (show_providers.equalsIgnoreCase("1")) {
            				Logger.logInfo( "error", "collapsable category id "+id_selected);

            				map.put("category_id", dataSource.get(index).get("category_id"));
            				map.put("category_name", dataSource.get(index).get("category_name"));
            				map.put("count", dataSource.get(index).get("count"));
            				map.put("show_providers", "0");
            				map.put("is_category", "1");
            			} else {
            				Logger.logInfo( "error", "expandable category id "+id_selected);
            				
            				map.put("category_id", dataSource.get(index).get("category_id"));
            				map.put("category_name", dataSource.get(index).get("category_name"));
            				map.put("count", dataSource.get(index).get("count"));
            				map.put("show_providers", "1");
            				map.put("is_category", "1");
            			}
            			// Replacing the map, then rebuilding and notifying, makes the expanded or
            			// collapsed state show at once.
            			dataSource.set(index, map);
            			rebuildVisibleRows();
            			adapter.notifyDataSetChanged();				
            			/* Run garbage collection */
                		store.runGarbageCollection();    				
    				}
        		}
	     	});
           
            return convertView;
        
        }
              
       
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return super.getDropDownView(order[position], convertView, parent);
        }

        @Override
        public int getCount() {
        	// Counting from showListOfItems keeps the row count matched to the activity's list
        	// after each rebuild.
        	return showListOfItems.size();
        }
        
		@Override
		public int getItemViewType(int position) {
		  return super.getItemViewType(order[position]);
		}        

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(order[position]);
        }

        @Override
        public void notifyDataSetChanged() {
        	// The order is reset before the base notify, so a permutation left by an earlier drop
        	// never outlives a rebuild of the list.
        	resetOrder(showListOfItems.size());
            super.notifyDataSetChanged();
        }

        @Override
        public void onItemDrop(DragNDropListView parent, View view, int startPosition,
                int endPosition, long id) {
        	
            // Rotates order so the dragged slot lands at endPosition. For example, [0,1,2,3] with
            // start 1 and end 3 shifts slots 2 and 3 down, then puts 1 last, giving [0,2,3,1].
            int item = order[startPosition];
            if (startPosition < endPosition) {
                for (int i = startPosition; i < endPosition; i++) {
                    order[i] = order[i+1];
                }
            } else if (endPosition < startPosition) {
                for (int i = startPosition; i > endPosition; i--) {
                    order[i] = order[i-1];
                }

            }
            order[endPosition] = item;
            
        }

		@Override
		public void onItemDrag(DragNDropListView parent, View view,
				int position, long id) {
		}

    }
    
    /**
     * Posts the order in doInBackground and shows the outcome on the UI thread. The background
     * step writes status and message, and showResultDialog reads them afterwards.
     */
    class SaveOrderTask extends AsyncTask<String, String, String> {
    	
       String status = "";
       String response="";
       String message = "";
       
       /**
        * Builds a JSON array from dataSource and sends it, with user, app and vendor ids, as a
        * URL-encoded form post.
        */
       protected String postOrder(String... params) {
           
    	   SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
           
           HttpClient httpClient;
           HttpPost httpPost;
           HttpResponse responseEntityUpdate;
           JSONArray js;
           
           // Creating HTTP client
           httpClient = HttpClientFactory.createClient();
           // Creating HTTP Post
           httpPost = new HttpPost(Endpoints.sortProviders);
           
           try {
        	   js = new JSONArray();
        	   // Rows go in dataSource order, and that order is how the server learns the new
        	   // sort. Whether a category is expanded is not sent.
        	   for (int i=0; i<dataSource.size(); i++) {
        		   JSONObject obj;
        		   HashMap<String, String> map;
        		   
        		   // Category entries carry their id and count.
        		   if (dataSource.get(i).get("is_category").equalsIgnoreCase("1")) {
        			   String category_id = dataSource.get(i).get("category_id");
        			   String count = dataSource.get(i).get("count");
        			   
        			   map = new HashMap<String, String>();
        			   map.put("is_category", "1");
        			   map.put("category_id", category_id);
        			   map.put("count", count);
        			   obj = new JSONObject();
        			   obj.put("is_category", "1");
        			   obj.put("category_id", category_id);
        			   obj.put("count", count);
        		   } else {
        			   // Provider entries carry their subcategory_id, so each can be matched to
        			   // the category entry before it.
        			   String provider_id = dataSource.get(i).get("provider_id");
        			   String subcategory_id = dataSource.get(i).get("subcategory_id");
        			   
        			   obj = new JSONObject();
        			   obj.put("is_category", "0");
        			   obj.put("provider_id", provider_id);
        			   obj.put("subcategory_id", subcategory_id);
        		   }
        		   js.put(obj);
        	   }
        	   
               // The form keys are user_id, app_user_id, app_id, vendor_id and jsonString; the
               // last holds the array as text.
               List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
               
			// Building post parameters
			// key and value pair
			nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_user_id", settings.getString("id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
			nameValuePairs.add(new BasicNameValuePair("jsonString", js.toString()));
			  
			Logger.logInfo("nameValuePairs", nameValuePairs+"");
			  
			   // Url Encoding the POST parameters
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			   // Making HTTP Request
			   
			responseEntityUpdate = httpClient.execute(httpPost);
			  
			// The whole response body is read as text and expected to be a JSON object with status
			// and message fields.
			InputStream in = responseEntityUpdate.getEntity().getContent();
			response = store.readStream(in).toString();
			  
			Logger.logInfo("remote detail", response);
			  
		  try{
			  // An empty body leaves status as "", and the failure dialog is then shown.
			  if(response != null && response.length() > 0) {
				  JSONObject jsonobj = new JSONObject(response);
				  status = jsonobj.getString("status");
				  message = jsonobj.getString("message");
			  }
		  } catch(JSONException e) {
			  e.printStackTrace();
		  }
		  
           } catch (ClientProtocolException e) {
               e.printStackTrace();
           } catch (IOException e) {
        	   e.printStackTrace();
           } catch (JSONException e) {
           }
           // Returns null every time; the outcome travels through the status and message fields.
           // Network and JSON failures caught above also leave status as "".
           return null;
       }
       
       /**
        * Closes the progress dialog, then shows a success or failure alert. Runs on the UI thread
        * from onPostExecute.
        */
       protected void showResultDialog(String result) {   	   
			// close progress dialog
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}

			AlertDialog dialog;
			// Only a status of "1" counts as success; any other value, including "", takes the
			// failure branch.
			if (status.equalsIgnoreCase("1")) {
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		        // The refresh preference is set to "1" and committed synchronously before the
		        // dialog appears.
		        SharedPreferences.Editor editor = settings.edit();		        
		        /* refresh home page */
		        editor.putString("refresh", "1");
		        editor.commit();
		        
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SortProviders.this);

				// create alert dialog
				dialog = alertDialogBuilder.create();

				// set title
				dialog.setTitle("");

				// set dialog message
				dialog.setMessage(message);
				
				// set positive button: OK message
				dialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
	       	             // Pressing OK after a successful save ends the screen with RESULT_OK.
	       	             Intent returnIntent = new Intent();
	       	             setResult(RESULT_OK,returnIntent);
	       	             finish();
					}
				  });
			} else {
				// The failure dialog only closes itself, leaving the screen open so Save can be
				// pressed again.
				AlertDialog.Builder builder = new AlertDialog.Builder(SortProviders.this);
	            builder.setMessage("The order of your service providers hasn't been saved, please try again.");
	            builder.setCancelable(true);
	            builder.setPositiveButton(
	            		"OK",
	            		new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int id) {
	            				dialog.cancel();
	            			}
	            		});

				dialog = builder.create();
			}
			// show alert
			dialog.show();
			
			/* Run garbage collection */
    		store.runGarbageCollection();
    		
    		super.onPostExecute(result);					
       }
	   
       @Override
   		protected void onPreExecute() {
  	       // progress dialog
  	       progressDialog = new ProgressDialog(SortProviders.this, ProgressDialog.THEME_TRADITIONAL);
  			
  	       progressDialog.setMessage("Please Wait");
  	       progressDialog.setCancelable(true);
  	       progressDialog.show();

  	       super.onPreExecute();
      }	

  		@Override
  		protected String doInBackground(String... arg0) {
  	        // Runs off the UI thread, so postOrder must touch no views.
  	        return postOrder(arg0);
      }		
       
       @Override
       protected void onPostExecute(String result) {
    	   showResultDialog(result);
       }
    }
    
    /**
     * Appends every category row of dataSource to showListOfItems without clearing it first, which
     * suits the first fill in onCreate, when the list is still empty.
     */
    public void showCategories(){
    	for(int j=0; j<dataSource.size(); j++) {
			if(dataSource.get(j).get("is_category").equalsIgnoreCase("1")) {
				showListOfItems.add(dataSource.get(j));
			}
    	}
    	Logger.logInfo("showListOfItems", ""+showListOfItems);
    }
    
    /**
     * Rebuilds the visible list in place from dataSource. For example, [A(shown),a1,B(hidden),b1]
     * gives [A,a1,B]. A provider shows only when the category row above it is expanded and its
     * subcategory_id equals that category's id.
     */
    public void rebuildVisibleRows() {
        while(showListOfItems.size() > 0) {
      	  showListOfItems.clear();
        }
        
        // Both start empty, so a provider row placed before any category row is never shown.
        String current_category_id = "";
        String current_show = "";
        
		for(int j=0; j<dataSource.size(); j++) {
			if(dataSource.get(j).get("is_category").equalsIgnoreCase("1")) {
				showListOfItems.add(dataSource.get(j));
				
				current_category_id = dataSource.get(j).get("category_id");
				current_show = dataSource.get(j).get("show_providers");
			} else {
				String subcategory_id = dataSource.get(j).get("subcategory_id");
				
				if(current_show.equalsIgnoreCase("1") && subcategory_id.equalsIgnoreCase(current_category_id)) {
					showListOfItems.add(dataSource.get(j));
				}
			}
		}
    }
    
    /**
     * The number of provider rows that follow the category row at categoryIndex in rows, up to the
     * next category row.
     */
    static int countProviderRows(ArrayList<HashMap<String, String>> rows, int categoryIndex) {
        // Stops at the next category row or at the end. For [C1,p,p,C2,p], index 0 gives 2 and
        // index 3 gives 1.
        int n = 0;
        for (int i = categoryIndex + 1; i < rows.size() && rows.get(i).get("is_category").equalsIgnoreCase("0"); i++) {
            n++;
        }
        return n;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on to the base class.
        super.onActivityResult(requestCode, resultCode, data);


    }
    
    @Override
    public void onBackPressed() {
    	// Back sets RESULT_OK, the same as the back arrow, so the caller sees one result however
    	// the screen is left.
    	Intent returnIntent = new Intent();
    	setResult(RESULT_OK, returnIntent);
    	finish();
    	super.onBackPressed();
    }
    
    @Override
	public void onClick(View v) {
		// The back arrow closes the screen, and Save starts a save.
		switch (v.getId())
		{
			case R.id.back:
		        Intent returnIntent = new Intent();
		        setResult(RESULT_OK,returnIntent);
		        finish();
			break;
				
			case R.id.Save:
				Logger.logInfo("Save", "click");
				// A new task is made on each press, since an AsyncTask instance can execute only
				// once. It is started only when isOnlineOrAlert returns true.
				if (store.isOnlineOrAlert()) {
					new SaveOrderTask().execute();
				}
		    break;
		}
	}
    
}
