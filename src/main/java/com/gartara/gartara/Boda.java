/*
 * Holds one boda's listing data as strings: id, name, rating, plate, location, distance, time,
 * photo path, phone and coordinates, each behind a plain setter and getter. The constructor fills
 * every field, so a getter returns null only after a setter has been given null. The id starts at
 * "0", the rating at "5.0" and the rest at a single space. Numbers stay as text, so readers such
 * as the list adapter parse rate and distance themselves.
 */
package com.gartara.gartara;

public class Boda {
    private String bodaID;
    private String BodaName;
    private String BodaRate;
    private String BodaPlate;
    private String BodaLocation;
    /**
     * Read by the list adapter as a number of metres: at 1000 or more it is shown in kilometres,
     * below that with an " m" suffix.
     */
    private String BodaDistance;
    private String BodaTime;
    private String BodaPhoto;
    private String bodaPhone;
    private String BodaLat;
    private String BodaLon;
  
    /**
     * BodaRate starts at "5.0" so that Float.parseFloat in the adapter's rating bar gets a number
     * when no rate was ever set.
     */
    public Boda(){
    
    bodaID="0";
    BodaName=" ";
    BodaPlate=" ";
    BodaLocation =" ";
    BodaDistance=" ";
    BodaTime=" ";
    BodaPhoto=" ";
    bodaPhone = " ";
    BodaRate="5.0";
    BodaLon=" ";
    BodaLat=" ";
 
    }
    
    public void setBodaID(String MyBodaID){
    
     bodaID=MyBodaID;
    
    }
    
     public void setBodaName(String MyBodaName){
    
     BodaName=MyBodaName;
    
    }
     public void setBodaRate(String MyRate){
    
     BodaRate=MyRate;
    
    }
    
    public void setBodaPlate(String MyBodaPlate){
    
     BodaPlate=MyBodaPlate;
  
    }
    
    
    public void setBodaPhone(String Phone){
    
     bodaPhone=Phone;
  
    }
  
    /**
     * Stores into BodaLat; the public name says Latitude while the field is the short form.
     */
    public void setBodaLatitude(String Latitude){
    
    	BodaLat=Latitude;
  
    }    
    
    
    public void setBodaLongitude(String Longitude){
    
    	BodaLon=Longitude;
  
    }
    
    public void setBodaLocation(String MyBodaLocation){
    BodaLocation =MyBodaLocation;
    
    }
    
    
     public void setBodaDistance(String MyBodaDistance){
    
    BodaDistance=MyBodaDistance;
    
    }
    
    
        public void setBodaTime(String MyBodaTime){
    
    BodaTime=MyBodaTime;
    
    }
    
        public void setBodaPhoto(String MyBodaPhoto){
    
    BodaPhoto=MyBodaPhoto;
    
    }
    
    
    public String getBodaID(){
    
     return bodaID ;
    
    }
    
    public String getBodaName(){
    
     return  BodaName;
    
    }
    
      public String getBodaRate(){
    
     return  BodaRate;
    
    }
    
     public String getBodaPlate(){
    
     return  BodaPlate;
    
    }
    
      public String getBodaLocation(){
    
     return  BodaLocation;
    
    }
    
       public String getBodaDistance(){
    
     return  BodaDistance;
    
    }
    
        public String getBodaTime(){
    
     return  BodaTime;
    
    }
    
    
        public String getBodaPhoto(){
    
     return  BodaPhoto;
    
    }

    public String getBodaPhone(){
    
        return  bodaPhone;
    
    }
    
    public String getBodaLatitude(){
        
        return  BodaLat;
        
    }
    
    
    public String getBodaLongitude(){
    	
        return  BodaLon;
        
    }
}
