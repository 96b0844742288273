/*
 * Fetches one page of the signed-in user's Tumblr dashboard and turns each post into a standalone
 * HTML file in the app's cache directory. getData reads the OAuth token pair and display
 * preferences, measures the screen width in density-independent pixels, and picks a phone or
 * tablet stylesheet through isTablet. It then sends a signed POST to the dashboard endpoint and
 * reads the reply through InputStreamToString. For each post it builds a page by post type and
 * writes it to cacheDir/<post id>.html. It returns "id,reblog_key" strings in the order the API
 * returned the posts.
 */
package com.ixvalio.tmbreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

/**
 * Stateless holder of static helpers; nothing is kept between calls except what getData writes to
 * the cache directory.
 */
public class Tumblr {

	/**
	 * The consumer key and secret identify the app to the API and are paired with the per-user
	 * token and secret when signing each request.
	 */
	public static final String CONSUMER_KEY    = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	/**
	 * Returns one array entry per post, including posts whose type matches no branch or whose page
	 * failed to write. Network, HTTP and top-level JSON errors, and a post missing blog_name, id,
	 * reblog_key, type or post_url, propagate to the caller. loadcount is the zero-based page
	 * index.
	 */
	@SuppressLint("NewApi")
	public static String[] getData(Context context, String lastitem, int loadcount) throws Exception{
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Both token values default to empty strings when no login has stored them, and the
		// request is then signed with an empty token.
		String token = pref.getString("TUMBLR_OAUTH_TOKEN", "");
		String secret = pref.getString("TUMBLR_OAUTH_TOKEN_SECRET", "");
		
		// Pages are 20 posts wide, matching the limit parameter. For example, loadcount 2 gives
		// offset 40, so the dashboard returns posts 41 to 60.
		String offsetcount=String.valueOf(loadcount * 20);
		// The image-size preference is stored as a string and parsed here. A non-numeric value
		// makes parseInt throw before any request is sent. Values 0 to 4 select the size brackets
		// in the photo branch.
		int pref_imgsize = Integer.parseInt(pref.getString("prefkey_imgsize", "3"));
		
		int instaheight = 0;
		double ratioWH;
		
		WindowManager mgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = mgr.getDefaultDisplay();
		
		DisplayMetrics metrics = new DisplayMetrics();
		// The metrics density converts raw pixels to density-independent pixels, which are used
		// both as the CSS image width and to scale video players.
		disp.getMetrics(metrics);
		float device_width0;
		
		// getSize is only called above API level 12; older devices use the deprecated getWidth.
		// Both give a pixel width that is divided by density. For example, 1080 px at density
		// 2.625 gives 411.43.
		if (Build.VERSION.SDK_INT > 12) {
			Point point = new Point();
			disp.getSize(point);
			device_width0 = point.x / metrics.density;
		
		}else{
			device_width0 = disp.getWidth() / metrics.density;
		}
		
		// fractional widths are floored and padded by 2
		if(device_width0 - Math.floor(device_width0) != 0){
			device_width0 = (float) (Math.floor(device_width0) + 2);
		}
		
		// String.valueOf on a float always keeps a decimal part, so a width of 413 becomes "413.0"
		// and the stylesheet reads width:413.0px.
		String device_width = String.valueOf(device_width0);
		
		// Shared head and stylesheet prepended to every post page. img is forced to the full
		// screen width, and samp elements are hidden so the share text stays out of view.
		String HTMLCODE = 
				"<DOCTYPE html><html><body><head><meta charset=\"utf-8\" />"
				+ "<style type=\"text/css\">"
				+ "body{color:#444;background-color:#f5f5f5;margin:0;padding:0;}"
				+ "h4{margin:0;padding:0 0 0 10px;font-weight:normal;border-bottom:1px #d4d4d4 solid;}"
				+ "img{width:" +device_width+ "px;}"
				+ ".icon{width:18px;height:18px;vertical-align:middle;margin:5px 4px 5px 0;}"
				+ ".rt{width:15px;height:15px;vertical-align:middle;margin:0 3px;}"
				+ ".reblog_name{color:#aaa;}"
				+ "blockquote{margin-left:0;margin-right:0;padding-left:10px;border-left:4px #d4d4d4 solid;}"
				+ "a{color:#444;}"
				+ ".contents{padding:5px 10px;word-wrap:break-word;clear:both;}"
				+ ".note{text-align:right;margin:8px 10px 2px 0;background-color:#dfdfdf;padding:4px 10px;float:right;-webkit-border-radius: 20px;}"
				+ ".source{color:#aaa;margin:10px 0;}"
				+ ".source a{color:#aaa;}"
				+ ".chat_box{padding:0;margin:0;list-style-type:none;border-top:1px #d4d4d4 solid;border-left:1px #d4d4d4 solid;border-right:1px #d4d4d4 solid;}"
				+ ".chat_line{border-bottom:1px #d4d4d4 solid;padding:6px;margin:0;}"
				+ ".play{width:87px;height:36px;margin-top:3px;}"
				+ "samp{clear:left;display:none;}"
				+ ".tagbox{color:#aaa;word-wrap:normal;overflow:hidden;margin-bottom:15px;}"
				+ ".tagbox a{color:#aaa;}"
				+ ".tagbox ul{margin:0;padding:0;list-style-type:none;}"
				+ ".tagbox li{float:left;margin:0 10px 5px 0;}"
				+ "</style></head>";
		
		// Tablet variant of the same stylesheet, with larger avatar icons, wider padding and a
		// bigger note bubble. All other rules match the phone version.
		String HTMLCODE_TAB = 
				"<DOCTYPE html><html><body><head><meta charset=\"utf-8\" />"
				+ "<style type=\"text/css\">"
				+ "body{color:#444;background-color:#f5f5f5;margin:0;padding:0;}"
				+ "h4{margin:0;padding:4px 0 4px 10px;font-weight:normal;border-bottom:1px #d4d4d4 solid;}"
				+ "img{width:" +device_width+ "px;}"
				+ ".icon{width:24px;height:24px;vertical-align:middle;margin:3px 6px 3px 0;}"
				+ ".rt{width:15px;height:15px;vertical-align:middle;margin:0 3px;}"
				+ ".reblog_name{color:#aaa;}"
				+ "blockquote{margin-left:0;margin-right:0;padding-left:10px;border-left:4px #d4d4d4 solid;}"
				+ "a{color:#444;}"
				+ ".contents{padding:10px 20px;word-wrap:break-word;clear:both;}"
				+ ".note{text-align:right;margin:14px 20px 8px 0;background-color:#dfdfdf;padding:5px 15px;float:right;-webkit-border-radius: 30px;}"
				+ ".source{color:#aaa;margin:10px 0;}"
				+ ".source a{color:#aaa;}"
				+ ".chat_box{padding:0;margin:0;list-style-type:none;border-top:1px #d4d4d4 solid;border-left:1px #d4d4d4 solid;border-right:1px #d4d4d4 solid;}"
				+ ".chat_line{border-bottom:1px #d4d4d4 solid;padding:6px;margin:0;}"
				+ ".play{width:87px;height:36px;margin-top:3px;}"
				+ "samp{clear:left;display:none;}"
				+ ".tagbox{color:#aaa;word-wrap:normal;overflow:hidden;margin-bottom:15px;}"
				+ ".tagbox a{color:#aaa;}"
				+ ".tagbox ul{margin:0;padding:0;list-style-type:none;}"
				+ ".tagbox li{float:left;margin:0 10px 5px 0;}"
				+ "</style></head>";
		
		if(isTablet(context)) HTMLCODE = HTMLCODE_TAB;
		
		String scheme = "https";
		String authority = "api.tumblr.com";
		String path = "v2/user/dashboard";
		String limit = "20";
		String reblog_info = "true";
		// A post type of "none" leaves out the type filter, so all post types are requested.
		String type = pref.getString("prefkey_posttype", "none");
		Uri.Builder b = new Uri.Builder();
		
		b.scheme(scheme);
		b.authority(authority);
		b.path(path);
		b.appendQueryParameter("limit", limit);
		b.appendQueryParameter("offset", offsetcount);
		// Parameters are appended in this order: limit, offset, optional type, then reblog_info.
		if(!type.equals("none")) b.appendQueryParameter("type", type);
		b.appendQueryParameter("reblog_info", reblog_info);
		
		String uri = b.toString();
		
		URL url = new URL(uri);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		
		con.setRequestMethod("POST");
		// Redirects are not followed, so the request URL that was signed is the one that gets
		// answered.
		con.setInstanceFollowRedirects(false);
		con.setDoInput(true);
		con.setDoOutput(true);
		OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET); 
		
		consumer.setTokenWithSecret(token, secret);
		// Signing must come after the method and connection flags are set and before
		// getInputStream opens the connection, because signpost adds the Authorization header to
		// this unsent request.
		consumer.sign(con);
		
		// A non-2xx status makes getInputStream throw an IOException, which leaves getData without
		// writing any page.
		InputStream is = con.getInputStream();
		String result = Tumblr.InputStreamToString(is);
		
		JSONObject rootObj = new JSONObject(result);
		JSONObject response = rootObj.getJSONObject("response");
		JSONArray posts = response.getJSONArray("posts");
		
		int length0 = posts.length();
		// Posts are first copied into a plain array; idArray has the same length so each index
		// maps to the same post.
		JSONObject[] postItems = new JSONObject[length0];
		String[] idArray = new String[length0];
		
		for(int i = 0; i < length0; ++i) {
		    postItems[i] = posts.getJSONObject(i);
		}
		
		for(int i = 0; i < postItems.length; i++)
		{
			String blog_name = postItems[i].getString("blog_name");
			String post_id = postItems[i].getString("id");
			String reblog_key = postItems[i].getString("reblog_key");
			String post_type = postItems[i].getString("type");
			String post_url = postItems[i].getString("post_url");
			String note_count = "";
			String source_title = "";
			String source_url = "";
			String source = "";
			String tags = "";
			
			// A missing note_count becomes "0" so every page shows a number before "notes".
			if(postItems[i].has("note_count")) note_count = postItems[i].getString("note_count");
			else note_count = "0";
			
			if(postItems[i].has("source_title")) source_title = TextUtils.htmlEncode(postItems[i].getString("source_title"));
			else source_title = "";
			
			if(postItems[i].has("source_url")) source_url = TextUtils.htmlEncode(postItems[i].getString("source_url"));
			else source_url = "";
			
			// The source footer is built only when both title and URL are present and non-empty.
			// Both are HTML-encoded so they can sit inside the attribute and link text.
			if(!source_title.equals("") && !source_url.equals(""))
			source = "<div class=\"source\">Source: <a href=\"" + source_url + "\">" + source_title + "</a><br />\u21d2 " + source_url + "</div>";
			
			String avatarsize = "48";
			// The blog name is replaced by an avatar image (48 px size from the avatar endpoint)
			// followed by the raw name. Later code only uses this HTML form.
			blog_name = "<img src=\"http://api.tumblr.com/v2/blog/"+blog_name+".tumblr.com/avatar/"+avatarsize+"\" class=\"icon\">"+blog_name;
			
			String reblogged_from_name = "";
			// Only set for reblogs; otherwise it stays empty and the heading shows just the avatar
			// and name.
			if(postItems[i].has("reblogged_from_name")) reblogged_from_name = "<img src=\"img_reblog3.png\" class=\"rt\"><span class=\"reblog_name\">"+postItems[i].getString("reblogged_from_name")+"</span>";
			
			JSONArray tags_array;
			int length01;
			
			// Each tag is HTML-encoded and prefixed with '#' as a list item. For example,
			// ["cats","a&b"] gives <ul><li>#cats</li><li>#a&amp;b</li></ul>. An absent or empty
			// tags array leaves tags empty.
			if(postItems[i].has("tags")){
				tags_array = postItems[i].getJSONArray("tags");
				length01 = tags_array.length();
				
				if(length01 > 0){
					
					String tagsbox = "";
					
					for(int j = 0; j < length01; j++){
						
						tagsbox = tagsbox + "<li>#" + TextUtils.htmlEncode(tags_array.getString(j)) + "</li>";
					}
					
					tags = "<ul>" + tagsbox + "</ul>";
				}
			};
				
			// Uses the same id as the cache file name, so a caller can pair each returned entry
			// with cacheDir/<id>.html.
			idArray[i] = postItems[i].getString("id") + "," + reblog_key;
			
			// The page path depends only on the post id, so loading the same post again overwrites
			// its earlier file.
			String filepath = context.getCacheDir() + "/" + post_id + ".html";
			
			// Each type branch has its own try block. An exception inside one logs the stack trace
			// and moves on to the next post, leaving that post without a new file. If writing had
			// already started, a partial file may remain.
			if(post_type.equals("photo")){

				try {
					String img_tags = "";
					String caption = "";
					
					if(postItems[i].has("caption")){
						// Caption HTML goes through Jsoup's relaxed safelist, which keeps only its
						// permitted tags and attributes.
						caption = Jsoup.clean(postItems[i].getString("caption"), Safelist.relaxed());
						
						// This is a plain substring test, so any caption containing the text
						// "iframe", even in prose, is dropped entirely.
						if(caption.indexOf("iframe") != -1) caption = ""; // disable iframe tag
					}

					JSONArray photos = postItems[i].getJSONArray("photos");
					int length1 = photos.length();
					JSONObject[] items = new JSONObject[length1];
					
					for(int j = 0; j < length1; ++j) {
					    items[j] = photos.getJSONObject(j);
					}
					
					// For each photo, alt_sizes is scanned in the order the API gives it. The
					// first size that fits a bracket is appended and break leaves the size loop,
					// so at most one image is added per photo.
					for(int k = 0; k < items.length; k++)
					{
					JSONArray resoimg = items[k].getJSONArray("alt_sizes");
					int length2 = resoimg.length();
					JSONObject[] sizeItems = new JSONObject[length2];
					
					for(int l = 0; l < length2; ++l) {
					    sizeItems[l] = resoimg.getJSONObject(l);
					}
					
					for(int m = 0; m < sizeItems.length; m++)
					{
						int img_width = Integer.parseInt(sizeItems[m].getString("width"));
						int img_height = Integer.parseInt(sizeItems[m].getString("height"));
						
						// When the API reports width 0, a width is substituted from the
						// preference: 1 gives 101, 2 gives 251, 3 and 4 give 401, and 0 leaves it
						// at 0. The bracket tests below then use that width.
						if(img_width == 0){
							switch(pref_imgsize){
							case 0: break;
							case 1: img_width = 101; break;
							case 2: img_width = 251; break;
							case 3: img_width = 401; break;
							case 4: img_width = 401; break;
							default: break;
							}
						}
						
						String imgsrc = sizeItems[m].getString("url");

						// Landscape or square sizes are bracketed by width and portrait sizes by
						// height. Larger brackets also need a higher preference. For example, with
						// preference 3, a landscape list of 1280, 500, 400 skips 1280 (that
						// bracket needs preference 4) and picks 500.
						if(img_width >= img_height){
							
							if(img_width >= 1280 && pref_imgsize > 3){
								
								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_width > 400 && img_width <= 500 && pref_imgsize > 2){

								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_width > 250 && img_width <= 400 && pref_imgsize > 1){
								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_width > 100 && img_width <= 250 && pref_imgsize > 0){
								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_width > 75 && img_width <= 100){
								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_width > 30 && img_width <= 75){
								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_width > 0 && img_width <= 30) {
								// Only the smallest bracket sets an explicit width attribute; all
								// other images rely on the stylesheet's full-screen width.
								img_tags += "<img src=\""+imgsrc+"\" width=\""+img_width+"\" >";
								break;
							}
							
						}else{

							// Portrait bracket example: with preference 2, heights 1280, 750, 500
							// skip the first two and pick 500, since heights from 401 to 600 need
							// a preference above 1.
							if(img_height >= 1200 && pref_imgsize > 3){

								img_tags += "<img src=\""+imgsrc+"\">";
								break;

							}else if(img_height > 600 && img_height <= 750 && pref_imgsize > 2){

								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_height > 400 && img_height <= 600 && pref_imgsize > 1){

								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_height > 200 && img_height <= 400 && pref_imgsize > 0){

								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_height > 75 && img_height <= 200){

								img_tags += "<img src=\""+imgsrc+"\">";
								break;
								
							}else if(img_height > 30 && img_height <= 75){

								img_tags += "<img src=\""+imgsrc+"\">";
								break;

							}else if(img_height > 0 && img_height <= 30) {

								img_tags += "<img src=\""+imgsrc+"\" width=\""+img_width+"\" >";
								break;
								
							}
							
						};
					};
					};
					
						// Written with the platform default charset via getBytes, while the page
						// declares utf-8 in its meta tag.
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(filepath));
						// The caption appears twice: once visibly in the contents block and once
						// in the hidden samp share text, after "Photo:".
						StringBuffer sb2 = new StringBuffer(HTMLCODE
								+ "<h4>"+ blog_name + reblogged_from_name + "</h4>"
								+ img_tags + "<div class=\"note\">"+note_count+" notes</div>"
								+ "<div class=\"contents\">"+ caption
								+ "<br />"
								+ source
								+ "<div class=\"tagbox\">" + tags
								+ "</div></div><samp class=\"share\">Photo: "+caption+" "+post_url+"</samp>" 
								+ "</body></html>");
						
						ostream.write(String.valueOf(sb2).getBytes());
						ostream.close();
					
				} catch (Exception e) { e.printStackTrace(); }
			};
			
			if(post_type.equals("quote")){

				try {
					
					// Both text and source are read with getString, so a quote post missing either
					// throws, is logged, and gets no page.
					String text = Jsoup.clean(postItems[i].getString("text"), Safelist.relaxed());
					String source2 = Jsoup.clean(postItems[i].getString("source"), Safelist.relaxed());
					
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(filepath));
						StringBuffer sb2 = new StringBuffer(HTMLCODE
								+ "<h4>"+ blog_name + reblogged_from_name +"</h4>" + "<div class=\"note\">"+note_count+" notes</div>"
								+ "<div class=\"contents\">"+ text
								+ "<br /><br />"
								+ source2
								+ "<br />"
								+ source
								+ "<div class=\"tagbox\">" + tags
								+ "</div></div><samp class=\"share\">Quote: "+source2+" "+post_url+"</samp>" 
								+ "</body></html>");
												
						ostream.write(String.valueOf(sb2).getBytes());
						ostream.close();
						
				} catch (Exception e) { e.printStackTrace(); }
			};
			
			if(post_type.equals("text")){

				try {
					
					String title = "";
					
					if(postItems[i].has("title")){
						title = TextUtils.htmlEncode(postItems[i].getString("title"));
						// A JSON null title comes back from getString as the text "null", so that
						// value is mapped to an empty title.
						if(title.equals("null")) title = "";
					};
					
					// A text post without a body throws here and is skipped after logging.
					String body = Jsoup.clean(postItems[i].getString("body"), Safelist.relaxed());
					
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(filepath));
						StringBuffer sb2 = new StringBuffer(HTMLCODE
								+ "<h4>"+ blog_name + reblogged_from_name +"</h4>" + "<div class=\"note\">"+note_count+" notes</div>"
								+ "<div class=\"contents\">"
								+ "<b>" + title + "</b>"
								+ body
								+ "<br />"
								+ source
								+ "<div class=\"tagbox\">" + tags
								+ "</div></div><samp class=\"share\">Text: "+title+" "+post_url+"</samp>"
								+ "</body></html>");
						
						ostream.write(String.valueOf(sb2).getBytes());
						ostream.close();
						
				} catch (Exception e) { e.printStackTrace(); }
			};
			
			if(post_type.equals("link")){

				try {
					
					// The url field is required. If it is missing, the branch is abandoned before
					// any file is opened.
					String linkurl = TextUtils.htmlEncode(postItems[i].getString("url"));
					
					String title = "";
					if(postItems[i].has("title")){
						String title0 = TextUtils.htmlEncode(postItems[i].getString("title"));
						// The "null" check handles a JSON null title, as in the text branch.
						if(title0.equals("null")) { title = "";
						}else{
						title = title0;
						}
					};
					
					String description = "";
					if(postItems[i].has("description"))
					{ description = Jsoup.clean(postItems[i].getString("description"), Safelist.relaxed()); };
					
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(filepath));
						StringBuffer sb2 = new StringBuffer(HTMLCODE
								+ "<h4>"+ blog_name + reblogged_from_name +"</h4>" + "<div class=\"note\">"+note_count+" notes</div>"
								+ "<div class=\"contents\">"
								+ "<a href=\""+linkurl+"\">" + title + "</a><br />"
								+ description
								+ "<br />"
								+ source
								+ "<div class=\"tagbox\">" + tags
								+ "</div></div><samp class=\"share\">Link: "+title+" "+post_url+"</samp>"
								+ "</body></html>");
						
						ostream.write(String.valueOf(sb2).getBytes());
						ostream.close();
						
				} catch (Exception e) { e.printStackTrace(); }
			};
			
			if(post_type.equals("chat")){

				try {
					String chat_box = "";
					String title = "";
					if(postItems[i].has("title")){
						String title0 = TextUtils.htmlEncode(postItems[i].getString("title"));
						if(title0.equals("null")) { title = "";
						}else{
						title = title0;
						}
					};
					
					JSONArray dialogue = postItems[i].getJSONArray("dialogue");
					int length2 = dialogue.length();
					JSONObject[] chat = new JSONObject[length2];
					
					for(int j = 0; j < length2; ++j) {
					    chat[j] = dialogue.getJSONObject(j);
					}
					
					for(int k = 0; k < chat.length; k++)
					{
						// Chat name and phrase are HTML-encoded rather than filtered, so any
						// markup in dialogue is shown as literal text. Each line becomes one list
						// item.
						String name = TextUtils.htmlEncode(chat[k].getString("name"));
						String phrase = TextUtils.htmlEncode(chat[k].getString("phrase"));
						chat_box += "<li class=\"chat_line\"><b>" + name + ":</b> " + phrase + "</li>";
					}
					
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(filepath));
						StringBuffer sb2 = new StringBuffer(HTMLCODE
								+ "<h4>"+ blog_name + reblogged_from_name +"</h4>" + "<div class=\"note\">"+note_count+" notes</div>"
								+ "<div class=\"contents\">"+ title
								+ "<br /><ul class=\"chat_box\">" + chat_box + "</ul>"
								+ "<br />"
								+ source
								+ "<div class=\"tagbox\">" + tags
								+ "</div></div><samp class=\"share\">Chat: "+title+" "+post_url+"</samp>"
								+ "</body></html>");
						
						ostream.write(String.valueOf(sb2).getBytes());
						ostream.close();
						
				} catch (Exception e) { e.printStackTrace(); }

			};
			
			if(post_type.equals("audio")){
			
				try {
					String caption = "";
					
					if(postItems[i].has("caption")){
						caption = Jsoup.clean(postItems[i].getString("caption"), Safelist.relaxed());
					};
					
					String a_source_url = "";
					// These audio-specific values are encoded separately from the shared source
					// footer, although they read the same JSON fields.
					if(postItems[i].has("source_url")) a_source_url = TextUtils.htmlEncode(postItems[i].getString("source_url"));
					
					String a_source_title = "";
					if(postItems[i].has("source_title")) a_source_title = TextUtils.htmlEncode(postItems[i].getString("source_title"));
					
					String mp3_source_a = "";
					// With both title and URL present, a link to the source is shown. Otherwise
					// only a line break follows the note symbol.
					if(!a_source_url.equals("") && !a_source_title.equals("")) { mp3_source_a = "<a href=\""+a_source_url+"\">"+a_source_title+"</a>"+"<br />";
					}else{ mp3_source_a = "<br />";}
						
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(filepath));
						StringBuffer sb2 = new StringBuffer(HTMLCODE
								+ "<h4>"+ blog_name + reblogged_from_name +"</h4>" + "<div class=\"note\">"+note_count+" notes</div>"
								+ "<div class=\"contents\">\u266a " + mp3_source_a + "<a href=\""+source_url+"\"><img src=\"img_play.png\" class=\"play\"></a>"+caption+"<br />"
								+ source
								+ "<div class=\"tagbox\">" + tags
								+ "</div></div><samp class=\"share\">Audio: "+a_source_title+" "+post_url+"</samp>"
								+ "</body></html>");
						
						ostream.write(String.valueOf(sb2).getBytes());
						ostream.close();
						
				} catch (Exception e) { e.printStackTrace(); }
			};
			
			if(post_type.equals("video")){
			
				try {
					String caption = "";
					
					if(postItems[i].has("caption")){
						caption = Jsoup.clean(postItems[i].getString("caption"), Safelist.relaxed());
					};
					
					String v_source_url = "";
					if(postItems[i].has("source_url")) v_source_url = TextUtils.htmlEncode(postItems[i].getString("source_url"));
					
					String v_source_title = "";
					if(postItems[i].has("source_title")) v_source_title = TextUtils.htmlEncode(postItems[i].getString("source_title"));
					
					String v_source = "";
					if(!v_source_url.equals("") && !v_source_title.equals("")) {
						v_source = "<a href=\""+v_source_url+"\">"+v_source_title+"</a>"+"<br />";
					};
					
					JSONArray players = postItems[i].getJSONArray("player");
					int length22 = players.length();
					JSONObject[] mov = new JSONObject[length22];
					
					for(int j = 0; j < length22; ++j) {
					    mov[j] = players.getJSONObject(j);
					}
					
					String embed_code = "";
					String s_src = "";
					
					// Only player entries whose width is the string "250" are used. If several
					// match, the last one wins, and if none match, embed_code and s_src stay
					// empty.
					for(int k = 0; k < mov.length; k++)
					{
						String width = mov[k].getString("width");
						
						if(width.equals("250")){
							embed_code = mov[k].getString("embed_code");
							// Protocol-relative Instagram embeds get an http: prefix before
							// parsing.
							if(embed_code.startsWith("//instagram.com")) embed_code = "http:"+embed_code;
							Document doc = Jsoup.parse(embed_code, "UTF-8");
							
							Elements links = doc.getElementsByTag("iframe");
							s_src = links.attr("src");
							String iw = links.attr("width");
							String ih = links.attr("height");
							// Height over width of the embedded iframe. A missing or non-numeric
							// attribute makes parseDouble throw, and the post is skipped after
							// logging.
							ratioWH = Double.parseDouble(ih)/Double.parseDouble(iw);
							
							// scale the player height to the page width
							double instaheight0 = device_width0 * ratioWH;
							// For example, an iframe of 500 by 281 gives a ratio of 0.562; on a
							// 413-dp screen that is 232.1, truncated to 232.
							instaheight = (int)instaheight0;
							String sz_h = String.valueOf(instaheight);
							
							if(!s_src.startsWith("http")) s_src = "http:"+s_src;
							embed_code = "<iframe src=\""+s_src+"\" width=\"100%\" height=\""+sz_h+"\" frameborder=\"0\" scrolling=\"no\" allowtransparency=\"true\"></iframe>";
							}
					};
					
					// With no shared source footer, the player URL is shown instead. It may be
					// empty if no player entry matched.
					if(source.equals("")) source = "<div class=\"source\">URL: <a href=\"" + s_src + "\">" + s_src + "</a></div>";
					
					
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(filepath));
						StringBuffer sb2 = new StringBuffer(HTMLCODE
								+ "<h4>"+ blog_name + reblogged_from_name +"</h4>"
								+ embed_code + "<div class=\"note\">"+note_count+" notes</div>"
								+ "<div class=\"contents\"><a href=\""+s_src+"\"><img src=\"img_play.png\" class=\"play\"></a>"+caption+"<br />"
								+ v_source + "<br />"
								+ source
								+ "<div class=\"tagbox\">" + tags
								+ "</div></div><samp class=\"share\">Video: "+v_source_title+" "+post_url+"</samp>"
								+ "</body></html>");
						
						ostream.write(String.valueOf(sb2).getBytes());
						ostream.close();
						
				} catch (Exception e) { e.printStackTrace(); }
			};
			
			if(post_type.equals("answer")){
			
				try {
					String aname = "";
					
					// Asker name and URL are both needed to show the linked asker line. Otherwise
					// the contents start directly with the bold colon.
					if(postItems[i].has("asking_name")) aname = TextUtils.htmlEncode(postItems[i].getString("asking_name"));
					
					String aurl = "";
					if(postItems[i].has("asking_url")) aurl = TextUtils.htmlEncode(postItems[i].getString("asking_url"));
					
					String aurl2 = "";
					if(!aname.equals("") && !aurl.equals("")) {
						aurl2 = "<a href=\""+aurl+"\"><b>"+aname+"</b></a>"+"<br />";
					};
					
					String ques = "";
					// Question and answer are optional and are filtered through the relaxed
					// safelist, unlike the encoded asker fields.
					if(postItems[i].has("question")) { ques = Jsoup.clean(postItems[i].getString("question"), Safelist.relaxed()); };
					String rep = "";
					if(postItems[i].has("answer")) { rep = Jsoup.clean(postItems[i].getString("answer"), Safelist.relaxed()); };
					
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(filepath));
						StringBuffer sb2 = new StringBuffer(HTMLCODE
								+ "<h4>"+ blog_name + reblogged_from_name +"</h4>"
								+ "<div class=\"note\">"+note_count+" notes</div>"
								+ "<div class=\"contents\">"+ aurl2 + "<b>:</b> " +ques+"<br />"
								+ rep + "<br />"
								+ source
								+ "<div class=\"tagbox\">" + tags
								+ "</div></div><samp class=\"share\">Answer: "+post_url+"</samp>"
								+ "</body></html>");
						
						ostream.write(String.valueOf(sb2).getBytes());
						ostream.close();
						
				} catch (Exception e) { e.printStackTrace(); }
			};
			
		}
		
		// Return is delayed by two seconds after all files are written. An interrupt during the
		// wait is swallowed.
		try { Thread.sleep(2000); } catch (Exception e) { }
		
		return idArray;
	}
	
	/**
	 * readLine strips line terminators, so lines are joined with no separator. This suits the JSON
	 * reply here, but would merge multi-line text. The reader uses the platform default charset
	 * and closes the stream when done.
	 */
	static String InputStreamToString(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		while((line = br.readLine()) != null) {
			sb.append(line);
		}
		
		br.close();
		return sb.toString();
	}

	/**
	 * Reads a boolean resource; getData uses it to choose the tablet stylesheet.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.is_tablet);
	}
}
