/*
 * Binds a list of Boda rows into an Android list view and turns each row's CALL button into a
 * phone call to that boda plus a started background service. getView reuses rows through a
 * ViewHolder kept as the view's tag. It fills in name, plate and rate, a circular photo that
 * Picasso loads from SafeConstants.HOST plus the photo path, and a distance in metres or
 * kilometres. When the button is pressed with internet and a ready SIM, it places an ACTION_CALL
 * and starts BodaClientCMDaemon with action "start"; without a ready SIM it opens the dialer and
 * sends "notify_start". The list and context are static, so each new adapter replaces what earlier
 * ones read.
 */
package com.gartara.gartara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BodaListAdapter extends BaseAdapter {
    /**
     * getCount, getItem and the click handlers all read this at call time, so a click uses
     * whatever list is current then, not the one in place when the row was drawn.
     */
    private static ArrayList<Boda> itemDetailsArrayList;
      
    /**
     * The constructor always replaces these defaults. A value of "0" later marks an unknown user
     * field, which click handling fills from GartaRa; membership and first name are never
     * refreshed that way.
     */
    private String UserID = "0";
    private String UserLat = "0";
    private String UserLon = "0";
    private String UserMembership = "Bronze";
    private String UserFname = "Client";
    private LayoutInflater l_Inflater;
    private static Context BodaListContext;
    private ProgressDialog progress;
    /**
     * The parent screen: registerCallListener is called on it just before each call or dial
     * activity starts.
     */
    private GartaRa safeInstance;
    /**
     * The user varargs must hold at least five values in this order: id, latitude, longitude,
     * membership, first name. Fewer throws ArrayIndexOutOfBoundsException. The caller's list is
     * kept by reference rather than copied.
     */
    public BodaListAdapter(@NonNull Context safeActivityContext, ArrayList<Boda> results, GartaRa parent, String ... user) {
        itemDetailsArrayList = results;
        BodaListContext = safeActivityContext;  
        UserID = user[0];
        UserLat = user[1];
        UserLon = user[2];
        UserMembership = user[3];
        UserFname = user[4];
        
        l_Inflater = LayoutInflater.from(safeActivityContext);
        progress = new ProgressDialog(safeActivityContext);
        safeInstance = parent;
    }

    @Override
    public int getCount() {
        return itemDetailsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemDetailsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id, not the boda's own id.
        return position;
    }
    
 // gets called every time when list view wants to render a row
 @Override
 @Nullable
 public View getView(final int position, @Nullable View convertView, ViewGroup parent) {
  // Any exception during binding, such as a rate or distance that cannot be parsed, is printed,
  // and the row is returned as far as it was filled. If the failure comes before inflate returns,
  // a null view is returned, hence @Nullable.
  try {

   ViewHolder holder;
   // a new row layout is only inflated when there is no view to reuse

   if (convertView == null) {

    // Inflated without a parent view group.
    convertView = l_Inflater.inflate(R.layout.boda_list, null);
    holder = new ViewHolder();      

   } else {

    // recycle existing view if passed as parameter  
    holder = (ViewHolder) convertView.getTag();

   }
    
    // These lookups run for new and recycled rows alike and refill the holder on every bind.
    holder.BodaName = convertView.findViewById(R.id.BodaName);
    holder.BodaPlate = convertView.findViewById(R.id.BodaPlate);
    holder.BodaRate = convertView.findViewById(R.id.BodaRate);       
    holder.BodaImage = convertView.findViewById(R.id.BodaImage);
    holder.Distance = convertView.findViewById(R.id.BodaDistance);
    
    
    
    
    // The rating bar is not kept in the holder. The rate text is parsed as a float, so the default
    // "5.0" gives a score of 5.0, while a non-number throws and skips the rest of the bind.
    CustomRatingBar bodaRateTag = convertView.findViewById(R.id.BodaRateTag);
    bodaRateTag.setScore(Float.parseFloat(itemDetailsArrayList.get(position).getBodaRate()));           
    
    holder.BodaCall = convertView.findViewById(R.id.callButton);
    
    holder.BodaCall.setText("CALL");
    // The final copy lets the click listener read whatever image the row shows at click time, such
    // as the Picasso-loaded photo.
    final ViewHolder holderRef = holder; 
    // Each bind sets a fresh listener over the old one, so a recycled row always calls the boda at
    // its current position.
    holder.BodaCall.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                     
                    	 try{
                         	
                         	// A null or "0" value means it was unknown at construction, so the
                         	// GartaRa values are used at click time. The field is overwritten, so
                         	// this fallback runs at most once per adapter.
                         	if(UserID ==null || "0".equalsIgnoreCase(UserID)){
                         		
                         		UserID = GartaRa._UserID;
                         		
                         	}                        	
                           
                         	if(UserLat ==null || "0".equalsIgnoreCase(UserLat)){
                         		
                         		UserLat = GartaRa.ServerLatitude;
                         		
                         	}
                         	
                         	
                         	if(UserLon ==null || "0".equalsIgnoreCase(UserLon)){
                         		
                         		UserLon = GartaRa.ServerLongitude;
                         		
                         	}                         	
                        	
                        	   // Everything below needs a connection; without one, only the
                        	   // internet toast at the end is shown.
                        	   if(TelephonyInfo.hasConnection(BodaListContext)){

                                   TelephonyManager tm = (TelephonyManager) BodaListContext.getSystemService(Context.TELEPHONY_SERVICE);
                                    // A ready SIM means a direct ACTION_CALL. Any other SIM state
                                    // falls to the dialer branch, which opens the dial screen and
                                    // starts the service without calling bringBodaOnTop.
                                    if(tm.getSimState() == TelephonyManager.SIM_STATE_READY){

                                        try{

                                            String tel = itemDetailsArrayList.get(position).getBodaPhone();

                                            Log.e("CALL", "number to call "+tel);

                                            // The number needs at least 10 characters after
                                            // trimming, e.g. "0712345678" passes while "12345"
                                            // gets the invalid-number toast. The Uri is built from
                                            // the untrimmed text.
                                            if(tel !=null && tel.trim().length()>=10){  

                                                Intent CallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));

                                                safeInstance.registerCallListener();
                                              
                                                BodaListContext.startActivity(CallIntent);

                                                try{

                                                    // Runs only after the call activity has been
                                                    // started. Its failures, and those of the service
                                                    // start below, fall to the inner catch, so the call
                                                    // already placed is unaffected.
                                                    GartaRa.bringBodaOnTop(itemDetailsArrayList.get(position).getBodaID(),
                                                            itemDetailsArrayList.get(position).getBodaName(),
                                                            itemDetailsArrayList.get(position).getBodaLatitude(),
                                                            itemDetailsArrayList.get(position).getBodaLongitude(),
                                                            itemDetailsArrayList.get(position).getBodaDistance(), tel);

                                                    // The service gets the user fields (already filled
                                                    // from GartaRa if they were "0") and this boda's
                                                    // details. The action is "start" here and
                                                    // "notify_start" in the dial branch.
                                                    Intent _SpawnDaemon = new Intent(BodaListContext, BodaClientCMDaemon.class);
                                                    Bundle BodaIcon = new Bundle();
                                                    _SpawnDaemon.putExtra("action", "start");

                                                    _SpawnDaemon.putExtra("userID",UserID);
                                                    _SpawnDaemon.putExtra("userLat",UserLat);

                                                    _SpawnDaemon.putExtra("userLon",UserLon);
                                                    _SpawnDaemon.putExtra("userMembership",UserMembership);
                                                    _SpawnDaemon.putExtra("userFirstName",UserFname);

                                                    _SpawnDaemon.putExtra("bodaID",itemDetailsArrayList.get(position).getBodaID());
                                                   _SpawnDaemon.putExtra("bodaName",itemDetailsArrayList.get(position).getBodaName());
                                                    _SpawnDaemon.putExtra("bodaLat",itemDetailsArrayList.get(position).getBodaLatitude());
                                                    _SpawnDaemon.putExtra("bodaLon",itemDetailsArrayList.get(position).getBodaLongitude());
                                                    _SpawnDaemon.putExtra("bodaDistance",itemDetailsArrayList.get(position).getBodaDistance());
                                                    _SpawnDaemon.putExtra("bodaPhone",tel);
                                                    // This is the same URL Picasso loads: every "./" in
                                                    // the photo path becomes "/", e.g. "./img/a.jpg"
                                                    // gives HOST + "/img/a.jpg".
                                                    _SpawnDaemon.putExtra("bodaPic",SafeConstants.HOST.toString()+itemDetailsArrayList.get(position).getBodaPhoto().replace("./", "/"));

                                                    if(holderRef.BodaImage!=null){

                                                    	try{

                                                            // If the drawable is null or not a BitmapDrawable,
                                                            // this throws and is caught. The bundle then stays
                                                            // empty but is still attached below.
                                                            Bitmap bmp  = ((BitmapDrawable)holderRef.BodaImage.getDrawable()).getBitmap();

                                                            if(bmp!=null){

                                                                    	                                                				
	                                                        	// Sends the bitmap returned by Utils.scaleBitmap at
	                                                        	// 128 by 128.
	                                                        	BodaIcon.putParcelable("bodaImage",Utils.scaleBitmap(bmp, 128, 128));
	                                                        
	                                                        }else{
	                                                        	
	                                                        	BodaIcon.putParcelable("bodaImage",null);
	                                                        	
	                                                        }                                                                                  			

                                                        }catch(Exception e){

                                                            e.printStackTrace();

                                                        }

                                                      // Attached only when the row has an ImageView; it
                                                      // may carry no image if reading the drawable failed.
                                                      _SpawnDaemon.putExtras(BodaIcon);
                                                        
                                                    }
                                                    
                                                    // The service is started whether or not an image was
                                                    // attached.
                                                    BodaListContext.startService(_SpawnDaemon);
                                                    
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }


                                            }else{

                                                Toast.makeText(BodaListContext, "telephone number "+tel+" does not seem to be valid", Toast.LENGTH_LONG).show();
                                            }


                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }


                                    }else{

                                        try{
                                            // Shown before the number is checked, so it appears
                                            // for an invalid number too.
                                            Toast.makeText(BodaListContext, "Device SIM is not ready...Please use other calling apps ", Toast.LENGTH_LONG).show();
                                            String tel = itemDetailsArrayList.get(position).getBodaPhone();

                                            Log.e("DIAL", "number to dial "+tel);

                                            if(tel !=null && tel.trim().length()>=10){

                                                Intent DialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));

                                                // Unlike the call branch, this path does not call
                                                // GartaRa.bringBodaOnTop.
                                                safeInstance.registerCallListener();

                                                BodaListContext.startActivity(DialIntent);

                                                try{

                                                    Intent _SpawnDaemon = new Intent(BodaListContext, BodaClientCMDaemon.class);
                                                    Bundle BodaIcon = new Bundle();


                                                    // Same extras as the call branch, but with the
                                                    // "notify_start" action.
                                                    _SpawnDaemon.putExtra("action", "notify_start");

                                                    _SpawnDaemon.putExtra("userID",UserID);
                                                    _SpawnDaemon.putExtra("userLat",UserLat);

                                                    _SpawnDaemon.putExtra("userLon",UserLon);
                                                    _SpawnDaemon.putExtra("userMembership",UserMembership);
                                                    _SpawnDaemon.putExtra("userFirstName",UserFname);

                                                    _SpawnDaemon.putExtra("bodaID",itemDetailsArrayList.get(position).getBodaID());
                                                   _SpawnDaemon.putExtra("bodaName",itemDetailsArrayList.get(position).getBodaName());
                                                    _SpawnDaemon.putExtra("bodaLat",itemDetailsArrayList.get(position).getBodaLatitude());
                                                    _SpawnDaemon.putExtra("bodaLon",itemDetailsArrayList.get(position).getBodaLongitude());
                                                    _SpawnDaemon.putExtra("bodaDistance",itemDetailsArrayList.get(position).getBodaDistance());
                                                    _SpawnDaemon.putExtra("bodaPhone",tel);
                                                    _SpawnDaemon.putExtra("bodaPic",SafeConstants.HOST.toString()+itemDetailsArrayList.get(position).getBodaPhoto().replace("./", "/"));

                                                    if(holderRef.BodaImage!=null){

                                                        try{

                                                            Bitmap bmp  = ((BitmapDrawable)holderRef.BodaImage.getDrawable()).getBitmap();

                                                            if(bmp!=null){



                                                                BodaIcon.putParcelable("bodaImage",Utils.scaleBitmap(bmp, 128, 128));

                                                            }else{

                                                                BodaIcon.putParcelable("bodaImage",null);

                                                            }

                                                        }catch(Exception e){

                                                            e.printStackTrace();

                                                        }

                                                        _SpawnDaemon.putExtras(BodaIcon);

                                                    }

                                                    BodaListContext.startService(_SpawnDaemon);
                                                    
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }


                                            }else{

                                                Toast.makeText(BodaListContext, "telephone number "+tel+" does not seem to be valid", Toast.LENGTH_LONG).show();
                                            }


                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }


                                    }

                        	   }else{

                               Toast.makeText(BodaListContext, "We do still need internet", Toast.LENGTH_LONG).show();


                           }
                        	
                      
                      }catch(Exception ex){

                         // Catches anything the inner handlers let through, such as a failure in
                         // the "0" fallbacks or the connection check, and shows a generic toast.
                         Toast.makeText(BodaListContext, "In the world of diversity...we expect this.", Toast.LENGTH_LONG).show();
                          
                          ex.printStackTrace();
                          
                    }

                    
                    }
                });

    // The launcher icon serves both as the placeholder while loading and as the image when loading
    // fails. The result is cropped to 100 by 100 and passed through CircleTransform(5, 2).
    Picasso.with(BodaListContext).load(SafeConstants.HOST.toString()+itemDetailsArrayList.get(position).getBodaPhoto().replace("./", "/")).error(R.drawable.ic_launcher).transform(new CircleTransform(5, 2))
    .resize(100, 100).centerCrop().placeholder(R.drawable.ic_launcher).into(holder.BodaImage);           
    
    holder.BodaName.setText(itemDetailsArrayList.get(position).getBodaName());           
                              
    holder.BodaPlate.setText(itemDetailsArrayList.get(position).getBodaPlate());
    
    String Convert = ""; 
    
    // Distance text is parsed as metres. For example, "1530" becomes 1.53, shown as "1.5 km", and
    // exactly "1000" gives "1.0 km". "850" stays as raw text: "850 m". String.format uses the
    // default locale, so the decimal mark may be a comma.
    if(Float.valueOf(itemDetailsArrayList.get(position).getBodaDistance())>= 1000){
    	
    	Convert = String.format("%.1f", (Float.valueOf(itemDetailsArrayList.get(position).getBodaDistance())/1000))+" km";
    	
    	
    }else{
    	
    	Convert = itemDetailsArrayList.get(position).getBodaDistance()+" m";
    }
    
    holder.Distance.setText(Convert);
    
          
    
    holder.BodaRate.setText(itemDetailsArrayList.get(position).getBodaRate());     
          
    // Stored only once the whole bind has succeeded; recycled rows read the holder back through
    // getTag.
    convertView.setTag(holder);
   
    // Returning true consumes the long press, so nothing else handles it on the row.
    convertView.setOnLongClickListener(new View.OnLongClickListener() {           
        @Override
        public boolean onLongClick(View v){

            return true;

        }
    });

  } catch (Exception e) {

   e.printStackTrace();

  }

  return convertView;

 }

 /**
  * Row views cached as the row's tag. They are looked up again on every bind, so stale references
  * do not survive recycling.
  */
 static class ViewHolder {
 
  TextView BodaName;
  TextView BodaPlate;
  TextView BodaRate;
  ImageView[] BodaRateTag;
  ImageView BodaImage;
  TextView Distance;
  Button BodaCall;


 }

}
