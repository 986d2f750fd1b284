/*
 * Downloads an XML list of apps, parses it with SAX, and keeps each app's title map, icon link and
 * market link in three parallel lists, skipping the entry whose package matches the running app.
 * parseXML drives the work: it makes this object the content handler, parses the server stream,
 * and then, if the root element had attributes, picks an interstitial image from them. It stores
 * that image's package name in shared preferences and loads the image from a local cache or the
 * server. The result goes into a static bitmap, is scaled to the screen, and is announced through
 * ILoadImage. Static helpers fetch images and XML from a URL.
 */
package com.lorveto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.marko.lorveto.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

import utilities.ScalingPhotos;

public class LatestAppsParser extends DefaultHandler {
	/**
	 * Hold the current latestApp element's attributes from startElement until endElement, as empty
	 * strings when an attribute is absent.
	 */
	String icon, marketLink;
	/**
	 * Tracks the size of the three parallel lists; parseXML throws when it is still zero after
	 * parsing.
	 */
	public int sizeOfLists = 0;
	/**
	 * Static, so each constructor call overwrites it for every instance.
	 */
	public static String serverXMLLocation ="";
	final String SERVER_ADDRESS_PREFIX = "http://apps.example/content/LiveWallpapersAndBackgrounds/";
	
	/**
	 * Attributes of the latestApps root element, keyed by qualified name; null until that element
	 * is seen.
	 */
	HashMap<String, String> interstitialMetaData;
	public static File file;
	/**
	 * Parallel lists: index i in appTitles, appIconLinks and appMarketLinks describes the same
	 * app.
	 */
	public ArrayList<HashMap<String, String>> appTitles = new ArrayList<HashMap<String, String>>();
	/**
	 * endElement stores this reference itself, so startElement must create a fresh map for each
	 * appTitle element.
	 */
	HashMap<String, String> tempAppTitles;
	public ArrayList<String> appIconLinks = new ArrayList<String>();
	public ArrayList<String> appMarketLinks = new ArrayList<String>();
	public static Bitmap interstitialBitmap;

	/**
	 * Decides whether the end of latestApps drops the last stored entry.
	 */
	boolean samePackageNameFound = false;
	/**
	 * Only when this is true does parseXML load the interstitial image.
	 */
	boolean pesaInterstitialOn = false;
	boolean stopParse = false;
	Context context;
	private ILoadImage listener;
	public LatestAppsParser(Context con, ILoadImage listener){
		super();
		this.context = con;
		this.listener = listener;
		serverXMLLocation = SERVER_ADDRESS_PREFIX + con.getString(R.string.latestAppXMLLoc);
		serverInterstitialIconLocation = SERVER_ADDRESS_PREFIX + "icons/";
	}

	String serverInterstitialIconLocation = "";
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException, NumberFormatException {
		if (qName.equalsIgnoreCase("latestApps")){
			interstitialMetaData = new HashMap<String, String>();
			int length = attributes.getLength();
			
			if (length > 0){
				pesaInterstitialOn = true;
				for(int i = 0; i < length; i++) {
		        	interstitialMetaData.put(attributes.getQName(i), attributes.getValue(attributes.getQName(i)));
		        }
			}else{
				pesaInterstitialOn = false;
			}
		}else if(qName.equalsIgnoreCase("latestApp")){
			icon = attributes.getValue("appIconLink") != null ? attributes.getValue("appIconLink") : "";
			marketLink = attributes.getValue("marketLink") != null ? attributes.getValue("marketLink") : "";		
		}else if(qName.equalsIgnoreCase("appTitle")) {
			tempAppTitles = new HashMap<String, String>();
				int length = attributes.getLength();

		        // empty titles fall back to the "en" one
		        for(int i = 0; i < length; i++) {
		        	tempAppTitles.put(attributes.getQName(i), 
		        					(attributes.getValue(attributes.getQName(i)) != null 
		        						&& !attributes.getValue(attributes.getQName(i)).equalsIgnoreCase("")) 
		        							? attributes.getValue(attributes.getQName(i)) 
		        							: attributes.getValue("en"));
		        	
		        }
		    }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equalsIgnoreCase("latestApp")){
			
			// Package name is the text after the last '='; a link ending "?id=com.foo.bar" gives
			// "com.foo.bar", and a link without '=' is used whole.
			String packageName = marketLink.substring(marketLink.lastIndexOf("=")+1);
			if (!packageName.equals(context.getPackageName())){
				appTitles.add(tempAppTitles);
				appIconLinks.add(icon);
				appMarketLinks.add(marketLink);
				sizeOfLists++;
			}else{
				samePackageNameFound = true;
			}

		}else if (qName.equalsIgnoreCase("latestApps") && !samePackageNameFound){
			// this app was not in the list, so the last entry is dropped
			appTitles.remove(appTitles.size()-1);
			appIconLinks.remove(appIconLinks.size()-1);
			appMarketLinks.remove(appMarketLinks.size()-1);
			sizeOfLists--;
		}
	}
	
	/**
	 * Returns 1 on success. It returns -1 when parsing or image loading threw but at least one
	 * entry was kept. It throws when no entry was kept. Synchronized so two threads cannot fill
	 * the same lists and flags at once.
	 */
	public synchronized Integer parseXML(Context context) throws Exception{
		Integer result =1;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		// ParserAdapter wraps the SAX1 parser so this handler receives SAX2 callbacks.
		ParserAdapter pa = new ParserAdapter(sp.getParser());
		pa.setContentHandler(this);
		// external entities are never fetched
		pa.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		File root = context.getFilesDir(); 

		File dir = new File(root.getAbsolutePath() + File.separator + context.getPackageName());
		if (!dir.exists()){
			dir.mkdirs();
		}
		
		// Only the static path is set here; the parse below reads straight from the network.
		file = new File(dir, context.getString(R.string.latestAppXMLLoc));		

		InputStream xmlStream = null;
		try{
			xmlStream = new URL(serverXMLLocation).openStream();
			InputSource inSource = new InputSource(xmlStream);
			inSource.setEncoding("UTF-8");
			pa.parse(inSource);		

			if (pesaInterstitialOn){
				// Runs after the whole document is parsed, so interstitialMetaData is complete.
				loadInterstitialImage(context, getInterstitialImageName(context, interstitialMetaData));
			}

		}catch(Exception e){
			// Any failure, including from image loading, becomes -1; entries added before the
			// failure stay in the lists.
			result = -1;	
		}finally{
			MainActivity.closeQuietly(xmlStream);
		}
		
		// Checked after the try block, so an empty result throws even when the parse succeeded.
		if (sizeOfLists == 0){
			result = -1;
			throw new Exception();
		}
		
		return result;
	}
	
	String getInterstitialImageName(Context context, HashMap<String, String> metaData){
		String imageName = "";
		if (metaData != null){
			// If the primary interstitial's market link points at this app, the alternate icon and
			// market link are used instead. The image name is the text after the last '/', so
			// ".../a.png" gives "a.png".
			if (context.getPackageName().equalsIgnoreCase(metaData.get("interstitialMarketLink").substring(metaData.get("interstitialMarketLink").lastIndexOf("=")+1))){
				imageName =  metaData.get("interstitialAltIconLink").substring(metaData.get("interstitialAltIconLink").lastIndexOf("/")+1);
				UIApplication.editor.putString("interstitialAdPackageName", metaData.get("interstitialAltMarketLink").substring(metaData.get("interstitialAltMarketLink").lastIndexOf("=")+1));
			}else{
				imageName =  metaData.get("interstitialIconLink").substring(metaData.get("interstitialIconLink").lastIndexOf("/")+1);
				UIApplication.editor.putString("interstitialAdPackageName", metaData.get("interstitialMarketLink").substring(metaData.get("interstitialMarketLink").lastIndexOf("=")+1));
			}
			// commit writes the chosen package name synchronously before the image is loaded.
			UIApplication.editor.commit();
		}
		return imageName;
	}

	void loadInterstitialImage(Context context, String imageName) throws Exception{
		File root = context.getFilesDir(); 
		// Images are cached under filesDir/<package>/interstitial by file name.
		File dir = new File(root.getAbsolutePath() + File.separator + context.getPackageName() + File.separator + "interstitial");
		if (!dir.exists()){
			dir.mkdirs();
		}

		File file = new File(dir, imageName);
		// A cached image skips both the download and the small-screen downscale, because it was
		// saved after that step.
		if (file.exists()){
			interstitialBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			
		}else{
			
			try {
				InputStream imageStream = (InputStream) new URL(serverInterstitialIconLocation + imageName).getContent();
				interstitialBitmap = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			} catch (IOException e) {
				// Rethrown without its cause; parseXML catches it and returns -1.
				stopParse = true;
				pesaInterstitialOn = false;
				throw new IOException();
			}
			
			if (interstitialBitmap != null){
				// Narrow screens get a square of four fifths of the width before caching, e.g.
				// width 240 gives 192 by 192.
				if (UIApplication.screenWidth < 288){
					interstitialBitmap = ScalingPhotos.scaleBitmapToDimension(
							context, 
							interstitialBitmap, 
							(UIApplication.screenWidth*4)/5, 
							(UIApplication.screenWidth*4)/5);
				}
				
				saveImageFromServer(context, interstitialBitmap, file);
			}
		}
		
		if (interstitialBitmap != null){
			
			// The factor is 10 below 5, 50 from 5 to under 8, and 200 from 8 up.
			double diag = 
					Math.sqrt((UIApplication.screenWidth*UIApplication.screenWidth) + (UIApplication.screenHeight*UIApplication.screenHeight))/UIApplication.screenDensity;
								
			int deviceResolutionDependencyFactor;
			
			if (diag >= 5 && diag < 8) //normal phones
				deviceResolutionDependencyFactor = 50;
			else if (diag >= 8) //tablets
				deviceResolutionDependencyFactor = 200;
			else
				deviceResolutionDependencyFactor = 10;
			
			// Uses the shorter side, so the square fits either orientation. For example, width
			// 720, density 2 and factor 50 give 720 - 100 = 620 on each side.
			if (UIApplication.screenHeight >= UIApplication.screenWidth){
				interstitialBitmap = ScalingPhotos.scaleBitmapToDimension(context, interstitialBitmap, 
					   UIApplication.screenWidth - (int)(deviceResolutionDependencyFactor*UIApplication.screenDensity), 
					   UIApplication.screenWidth - (int)(deviceResolutionDependencyFactor*UIApplication.screenDensity));
			}else{
				interstitialBitmap = ScalingPhotos.scaleBitmapToDimension(context, interstitialBitmap, 
						   UIApplication.screenHeight - (int)(deviceResolutionDependencyFactor*UIApplication.screenDensity), 
						   UIApplication.screenHeight - (int)(deviceResolutionDependencyFactor*UIApplication.screenDensity));
			}
			// The listener is called only when a bitmap was decoded.
			if(listener != null) {
				listener.onImageLoaded();
			}
		}
	}
	
	/**
	 * Reads through an 8 KB buffered stream in 1 KB chunks and returns null when the URL is
	 * malformed or opening fails.
	 */
	public static Bitmap loadImageFromUrl(String url)
	{
		URL aURL;
		ByteArrayOutputStream stream = null; 
		BufferedInputStream bis = null;
		try {
			aURL = new URL(url);
			InputStream is = (InputStream) aURL.getContent();
			bis = new BufferedInputStream(is, 8192);
			
			stream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = bis.read(buffer)) != -1) {
				stream.write(buffer, 0, len);
			}
			
			stream.close();
			bis.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			MainActivity.closeQuietly(bis);
		}
		// The whole response is buffered in memory before decoding, and decodeByteArray returns
		// null for undecodable data. Nothing was read when the connection failed.
		if (stream == null) return null;
		byte[] data = stream.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap;
	}
	
	void saveImageFromServer(Context context, Bitmap bitmapToSave, File destFile)
			throws Exception{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		// createNewFile returns false for an existing file; the FileOutputStream truncates it
		// either way.
		destFile.createNewFile();
		FileOutputStream fo = new FileOutputStream(destFile);
		fo.write(bytes.toByteArray());

		fo.flush();
		fo.close();
	}

	/**
	 * Collects bytes in a ByteArrayBuffer that starts at capacity 5000; an empty stream leaves
	 * destFile untouched.
	 */
	public static void saveXMLFromServer(Context context, String sourceLocation, File destFile) 
			throws Exception{

		URL sourceUrl = new URL(sourceLocation);
		InputStream inputStream = sourceUrl.openStream();
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		ByteArrayBuffer baf = new ByteArrayBuffer(5000);
		int current = 0;
		// the file is rewritten with everything read so far after each byte
		try {
			while ((current = bis.read()) != -1){
				baf.append((byte)current);
				FileOutputStream fos = new FileOutputStream(destFile);
				fos.write(baf.toByteArray());
				fos.flush();
				fos.close();
			}
		} finally {
			bis.close();
		}

	}

	/**
	 * Called from loadInterstitialImage on the thread running parseXML, after the bitmap is
	 * scaled.
	 */
	public interface ILoadImage {
		public void onImageLoaded();
	}
}
