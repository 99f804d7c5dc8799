/*
 * Builds and reads a text packet made of named fields, each framed as SOH, name, STX, data, ETX,
 * with the output ended by EOT. Writing appends to RawPack through AddHeader or through BlockOpen,
 * BlockWrite and BlockClose. Reading uses SeekData to find a named field and then NextData to walk
 * on through the following fields, sharing SeekPos and EndOfSeek between calls.
 */
package datamaster.co.uk.easybook;

import android.util.Log;

public class ClsPacket {
	final char ChrSoH = 1;final char ChrSTX = 2;final char ChrEndTX = 3;final char ChrEndTrans = 4;
	/**
	 * ChBlockDiv separates the items that BlockWrite adds inside one field.
	 */
	final char ChBlockDiv = 7;final char ChNetDiv = 8;		
	String RawPack="",Header="",Body="",Footer="";
	
	String BldBlock,BldBlockH;
	int SeekPos;
	boolean EndOfSeek; // Set when a seek finds no more data
	String FromAddr,DestAddr;
	
	// ------ Blank Constructor ------ //
	public ClsPacket(){
		RawPack = "";
		Header = ""; Body = "";
		Footer = "";
	}
	
	// ------ Raw Constructor ------ //
	public ClsPacket(String RawPacket){
		// An empty string leaves every part blank and skips decoding.
		if(RawPacket.compareTo("")!=0){
			Header = "";
			Footer = "";
			RawPack = RawPacket;
			DecodePack(RawPacket);
		}
		else{
			RawPack = "";
			Header = ""; Body = "";
			Footer = "";
		}
	}
	
	public void AddressPacket(String Destination){
		DestAddr = Destination;
	}
	public String GetReplyAddress(){
		return FromAddr;
	}
	public String GetDestAddress(){
		return DestAddr;
	}
	
	// ------ Drop everything down into Header and Body ------ //	
	public void DecodePack(String RawPacket){
    	int STXat = RawPacket.indexOf(ChrSTX);
    	// The ETX search reads RawPack, not the argument, so this depends on RawPack already
    	// holding the same string, as the constructor ensures; a missing STX or ETX makes
    	// substring throw.
    	int EndDn = RawPack.indexOf(ChrEndTX,STXat);
    	
    	Header = RawPacket.substring(1,STXat);
    	Body = RawPack.substring(STXat+1,EndDn);    	
	}
   
	// ------ Seek Data ------ //
	public String SeekData(String Data){
		// Framing the name with SOH and STX stops "AB" from matching inside a field named "XAB" or
		// "ABC".
		String Marker = ChrSoH + Data + ChrSTX;
	    
	    int dindex=RawPack.indexOf(Marker);
	    if(dindex==-1){ SeekPos=0; EndOfSeek=true; Body=""; return ""; }
		int stxindex=RawPack.indexOf(ChrSTX,dindex);
	    int etxindex=RawPack.indexOf(ChrEndTX,dindex);
	    // SeekPos moves past this field's ETX so that NextData carries on with the field that
	    // follows.
	    SeekPos = etxindex+1; EndOfSeek=false;
	    try{ Body = RawPack.substring(stxindex+1,etxindex); }
	    catch(Exception exx){ Body=""; Log.e("Easybook","EX ******** SEEKING DATA ********"); }
	    return Body;
	}
	// ------ Get Next Data from Seek ------ //
	public String NextData(){
		// Only the data part of the next field is returned, because the name before its STX is
		// skipped.
		int StartAt = RawPack.indexOf(ChrSTX,SeekPos);
		if(StartAt==-1){ EndOfSeek=true; return ""; }
		int EndAt = RawPack.indexOf(ChrEndTX,SeekPos);
		
		SeekPos = EndAt+1;
		try{ return RawPack.substring(StartAt+1,EndAt); }
		catch(Exception exx){ Log.e("Easybook","EX ******** SEEKING NEXT DATA ********"); return ""; }
	}
	
	// ------ Build/Add Fragment ------ //
	public void BlockOpen(String Frag){
		BldBlockH = FragHead(Frag);
		BldBlock  = "";
	}
	
	public void BlockWrite(String Data){
		// Every item gets a trailing divider, and BlockClose strips the last one, so writing "a"
		// and then "b" stores a, divider, b.
		BldBlock = BldBlock + Data + ChBlockDiv;
	}
	
	public void BlockClose(){
		// An empty block still emits its header and ETX.
		if(BldBlock.length()==0){ RawPack = RawPack + BldBlockH + ChrEndTX; }
		else{ RawPack = RawPack + BldBlockH + BldBlock.substring(0,BldBlock.length()-1) +ChrEndTX; }
		
	}
	
	//------ Export ------ //
	public String OutputString(){
		// Footer is empty unless it is set directly, so normally only the EOT is added after the
		// fields.
		return RawPack + Footer + ChrEndTrans;
	}
	
	//------ Fragment Header ------ //
	private String FragHead(String BuildString){
		return ChrSoH + BuildString + ChrSTX;
	}
	
	//------ Add Header ------ //
	public void AddHeader(String NewHead,String Data){
		RawPack = RawPack + ChrSoH + NewHead + ChrSTX + Data + ChrEndTX;
	}
	public void AddHeaderFront(String NewHead,String Data){
		// Puts the field before all existing fields.
		RawPack = ChrSoH + NewHead + ChrSTX + Data + ChrEndTX + RawPack;
	}
	public void AddHeader(String NewHead,int Data){
		// The int becomes its decimal text, so 42 is stored as "42".
		String Dstr = Data + "";
		AddHeader(NewHead,Dstr);
	}

}
