/*
 * Implements a Cordova plugin whose only recognised action, "view", opens a document in another
 * app through an ACTION_VIEW intent. For an http(s) url, execute passes the arguments to openFile,
 * which starts the Downloading AsyncTask and blocks on its result. The task calls download on a
 * separate plugin instance, which tries each URL in turn, writes the body into the cache or files
 * directory and reports progress through a Notification. The resulting DownloadFile carries either
 * the saved file, mime type and name or an "exception "-prefixed message. openFile turns a saved
 * file into a FileProvider content URI before launching the viewer, and user-facing text comes
 * from a static translation table keyed by the static language set on every execute call.
 */
package eu.c6.phonegap.quicklook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import eu.c6.c6mobile.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickLookPlugin extends CordovaPlugin {

    protected static final String LOG_TAG = "QuickLookPlugin";
    /**
     * Millisecond thresholds compared with the accumulated ellapsedTime counter in the download
     * copy loop: maxRefreshTimeProgress on the percentage path, maxRefreshTimeCount on the
     * unknown-size or compressed path.
     */
    protected int maxRefreshTimeProgress = 2;
    protected int maxRefreshTimeCount = 100;
    private static final String CHARSET = "UTF-8";
    private static final String MSG_OPEN_DOCUMENT = "OPEN_DOCUMENT";
    private static final String MSG_ERROR_NO_APPLICATION = "ERROR_NO_APPLICATION";
    private static final String MSG_DOWNLOADING = "DOWNLOADING";
    private static final String MSG_NOTIFICATION_DOWNLOADING_TITLE = "NOTIFICATION_DOWNLOADING_TITLE";
    private static final String MSG_NOTIFICATION_DOWNLOADING_MESSAGE = "NOTIFICATION_DOWNLOADING_MESSAGE";
    private static final String MSG_SUCCESS_TITLE = "SUCCESS_TITLE";
    private static final String MSG_SUCCESS_MESSAGE = "SUCCESS_MESSAGE";
    private static final String MSG_ERROR_TITLE = "ERROR_TITLE";
    private static final String MSG_ERROR_MESSAGE = "ERROR_MESSAGE";    
    /**
     * Read through isCompressionEnabled(); when true, download asks for gzip/deflate and wraps the
     * response stream to match the Content-Encoding.
     */
    private boolean isCompressionEnabled;
    /**
     * Static so that the separate QuickLookPlugin instance created in Downloading.doInBackground,
     * and every getTranslation call, see the language set by the most recent execute call.
     */
    private static String language;

    /**
     * Copy chunk size for the download loop, 64 KiB per read.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * Hex 00AC as Char
     */
    private static final char SEPARATOR_VALUE_CHAR = (char) Integer.parseInt("00AC", 16);
    private static final String SEPARATOR_VALUE_CODE = "00AC";
    /**
     * openFile splits the url argument on this single U+00AC character, so a url made of a first
     * address, U+00AC and a second address yields two download attempts in that order.
     */
    private static final String SEPARATOR_VALUE = Character.toString(SEPARATOR_VALUE_CHAR);

    private static final String USER_AGENT = "Acme Viewer";

    /**
     * Keys are a message code, a dot and a Locale string; Locale.ENGLISH and Locale.FRENCH print
     * as "en" and "fr", giving keys such as "DOWNLOADING.en" and "DOWNLOADING.fr".
     */
    private static final Map<String, String> translations = new HashMap<String, String>();
    static {
        translations.put(MSG_OPEN_DOCUMENT + "." + Locale.ENGLISH, "Opening your document in your selected application.");
        translations.put(MSG_ERROR_NO_APPLICATION + "." + Locale.ENGLISH, "No application available to view your document.");
        translations.put(MSG_DOWNLOADING + "." + Locale.ENGLISH, "Downloading...");
        translations.put(MSG_NOTIFICATION_DOWNLOADING_TITLE + "." + Locale.ENGLISH, "File Downloading.");
        translations.put(MSG_NOTIFICATION_DOWNLOADING_MESSAGE + "." + Locale.ENGLISH, " downloading...");
        translations.put(MSG_SUCCESS_TITLE + "." + Locale.ENGLISH, " is downloaded.");
        translations.put(MSG_SUCCESS_MESSAGE + "." + Locale.ENGLISH, "The download is finished.");
        translations.put(MSG_ERROR_TITLE + "." + Locale.ENGLISH, "The download has not been done because an error occured");
        translations.put(MSG_ERROR_MESSAGE + "." + Locale.ENGLISH, "Error while trying to download");        
        
        translations.put(MSG_OPEN_DOCUMENT + "." + Locale.FRENCH, "Ouverture de votre document dans l'application selectionnée.");
        translations.put(MSG_ERROR_NO_APPLICATION + "." + Locale.FRENCH, "Aucune application n'a été trouvée pour ouvrir votre document.");
        translations.put(MSG_DOWNLOADING + "." + Locale.FRENCH, "Téléchargement en cours....");
        translations.put(MSG_NOTIFICATION_DOWNLOADING_TITLE + "." + Locale.FRENCH, "Téléchargement du document.");
        translations.put(MSG_NOTIFICATION_DOWNLOADING_MESSAGE + "." + Locale.FRENCH, " téléchargement en cours...");
        translations.put(MSG_SUCCESS_TITLE + "." + Locale.FRENCH, " a fini d'être téléchargé.");
        translations.put(MSG_SUCCESS_MESSAGE + "." + Locale.FRENCH, "Téléchargement terminé.");
        translations.put(MSG_ERROR_TITLE + "." + Locale.FRENCH, "Le téléchargement n'a pas été effectué à cause d'une erreur qui est survenue");
        translations.put(MSG_ERROR_MESSAGE + "." + Locale.FRENCH, "Une erreur est survenue durant la tentative de téléchargement");
        
    }
    /**
     * Looks up code + "." + language; with language "fr", MSG_DOWNLOADING resolves to the French
     * entry, while a language with no entries, such as "de", returns null.
     */
    private String getTranslation(String code) {
        return translations.get(code + "." + language);
    }

    /**
     * Holds the most recent download task; openFile assigns it and immediately blocks on get().
     */
    private AsyncTask<String, String, DownloadFile> downloadTask;

    /**
     * Reads key from the object at index 0 of args; an empty array, a non-object first element or
     * a missing key all raise JSONException and yield defaultValue.
     */
    private String getArgumentString(JSONArray args, String key, String defaultValue) {
        String value;
        try {
            value = args.getJSONObject(0).getString(key);
        } catch (JSONException e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Same lookup rule as getArgumentString; getBoolean also accepts the strings "true" and
     * "false", and any other value falls back to defaultValue.
     */
    private boolean getArgumentBoolean(JSONArray args, String key, boolean defaultValue) {
        boolean value;
        try {
            value = args.getJSONObject(0).getBoolean(key);
        } catch (JSONException e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Sets the shared language first (default "en") so translations used during this call follow
     * it; only "view" is handled, and it returns true even when the work failed, reporting the
     * failure through the callback instead.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "execute action : " + action);
        
        // language
        language = getArgumentString(args, "language", "en");
        
        if (action.equals("view")) {
            Log.d(LOG_TAG, "view : Running UI Thread");

            try {
	            // Missing url, mimeType, filePath and fileName become null; a null url makes
	            // openFile throw, which the Throwable handler below turns into an ERROR result.
	            String url = getArgumentString(args, "url", null);
	            String urlMime = getArgumentString(args, "mimeType", null);
	            String filePath = getArgumentString(args, "filePath", null);
	            String fileName = getArgumentString(args, "fileName", null);
	            // preview false downloads without launching a viewer; temporary true lets
	            // createOutputFile purge the target folder when it exceeds the size limit.
	            boolean preview = getArgumentBoolean(args, "preview", true);
	            boolean temporary = getArgumentBoolean(args, "temporary", true);
                
                JSONObject jsonResult = openFile(url, urlMime, filePath, fileName, preview, temporary);

	            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonResult);
	            // Keeps the JavaScript callback registered after this OK result.
	            pluginResult.setKeepCallback(true);
	            callbackContext.sendPluginResult(pluginResult);
            } catch(Throwable t){
                // Any failure, runtime exceptions included, is reported as an ERROR result whose
                // text is the full printed stack trace.
                Log.e(LOG_TAG, "view JSON exception : " + t.getMessage());
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, sw.toString()));
            }
            return true;
        }
        // Unknown actions get INVALID_ACTION and false.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        return false;
    }

    /**
     * Resolves the url to a URI and mime type, optionally launches a viewer, and returns a JSON
     * object with filePath, fileName and mimeType, or an empty object when no URI was obtained.
     */
    private JSONObject openFile(String url, String urlMime, String filePath, String fileName, boolean preview, boolean temporary) throws Exception {
        String message = "";
        // Anything starting with "http", https included, is downloaded; any other string is parsed
        // as a URI and opened directly with the caller's mimeType.
        boolean isURL = url.startsWith("http");
        DownloadFile downloadFile = null;
        Uri uri = null;
        String mime = null;

        Log.d(LOG_TAG, "openFile : " + url);

        if (isURL) {

            // URL submission
            String[] urls = url.split(SEPARATOR_VALUE);
            
            // We download the file first
            Notification notifDownload = new Notification(cordova.getActivity());
            
            // The task writes into the app cache directory when filePath is null, otherwise into
            // filePath under the app files directory; fileName, when given, replaces the server's
            // name but keeps its extension.
            downloadTask = new Downloading(cordova.getActivity(), notifDownload, filePath, fileName, temporary).execute(urls);

            // get() blocks this thread until doInBackground returns; an interruption or execution
            // failure leaves downloadFile null, which leads to the empty-result path below.
            try {
                // We wait until the asynctask has finished
                downloadFile = downloadTask.get();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Interrupted : " + e.getMessage());
            } catch (ExecutionException e) {
                Log.e(LOG_TAG, "Execution : " + e.getMessage());
            }

            // Download complete
            if (downloadFile != null && downloadFile.getMessage() == null) {
                // A DownloadFile with a null message is the success shape built by the
                // four-argument constructor.
                Log.d(LOG_TAG, "openFile downloaded URL : " + downloadFile.getUrl());
                // The authority is the package name plus ".fileprovider"; it must match a
                // FileProvider declared by the app and the file must lie in one of its configured
                // paths, or getUriForFile throws IllegalArgumentException.
                uri = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".fileprovider", downloadFile.getFile());
                mime = downloadFile.getMime();
            } else {
                Log.e(LOG_TAG, "dl has not been created");
                // Error messages keep their "exception " prefix here, so the toast shows for
                // example "exception Timeout"; a null DownloadFile leaves message empty and
                // nothing is shown.
                if(downloadFile != null) message = downloadFile.getMessage();                
            }
        } else {
            uri = Uri.parse(url);
            mime = urlMime;
        }

        Log.d(LOG_TAG, "openFile : URI : " + ((uri != null) ? uri : "null"));
        Log.d(LOG_TAG, "openFile : Mime : " + ((mime != null) ? mime : "null"));

        // The viewer is launched only when both a URI and a mime type are known; a download with
        // no Content-Type and no extension known to MimeTypeMap is saved but not opened.
        if (uri != null && mime != null && preview) {
            Log.d(LOG_TAG, "openFile : Creating intent");

            // Open the ACTION_VIEW intent with the mimeType
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only downloaded files are served as FileProvider content URIs, so only they need the
            // read grant for the receiving app.
            if (isURL) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                Log.d(LOG_TAG, "openFile : Starting activity");
                cordova.getActivity().startActivity(intent);
                // Clears any earlier message so a successful launch shows no toast.
                message = "";
            } catch (ActivityNotFoundException e) {
                // May be null when the language has no translations, in which case no toast is
                // shown.
                message = getTranslation(MSG_ERROR_NO_APPLICATION);
            }
        }

        if (message != null && message.length() != 0) {
            final String refMessage = message;
            // Posted through runOnUiThread so the toast is built on the main thread; refMessage is
            // the final copy the Runnable needs.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(refMessage, true);
                }
            });
        }

        JSONObject jsonResult = new JSONObject();

        // filePath holds the URI string (a content URI for downloads); fileName is the
        // server-derived name for downloads and null for directly opened URIs.
        if (uri != null) {
            jsonResult.put("filePath", uri.toString());
        	jsonResult.put("fileName", downloadFile != null ? downloadFile.getFileName() : null);
            jsonResult.put("mimeType", mime);
        }

        return jsonResult;
    }

    /**
     * Function used to clean the content of a directory
     * 
     * @param directory
     */
    private static void cleanDir(File directory) {
        // Deletes only regular files directly inside the folder; subfolders and their contents are
        // kept, and failed deletions are ignored.
        File[] files = directory.listFiles();
        for (File f : files) {
            if (f.isFile()) f.delete();
        }
    }

    /**
     * Tell if the total size of the content of a directory exceeds or not a maximum size
     * 
     * @param directory
     * @return
     */
    private static boolean isDirOverSize(File directory) {
        // 2 MB max
        long size = 0;
        // Sums file sizes, ignoring subfolders, and stops as soon as the limit is passed; three
        // 1,000,000-byte files reach 2,000,000 (not over) and then 3,000,000, returning true on
        // the third.
        File[] files = directory.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                size += f.length();
                // 2097000 bytes is just under 2 MiB (2097152).
                if (size > 2097000L) {
                    // overflow
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a file pointer specified by its name, creates it if needed
     * 
     * @param dirFile
     * @param fileName
     * @param temporary
     * @return
     * @throws IOException
     */
    private File createOutputFile(File dirFile, String fileName, boolean temporary) throws IOException {
        Log.d(LOG_TAG, "createOutputFile, folder : " + dirFile.getPath());

        // An existing folder is only purged for temporary downloads; permanent ones accumulate.
        if (dirFile.exists()) {
            Log.d(LOG_TAG, "createOutputFile : folder existed");
            if (temporary && isDirOverSize(dirFile)) {
                Log.d(LOG_TAG, "createOutputFile : folder is bigger than 2MB, cleaning ...");
                cleanDir(dirFile);
                Log.d(LOG_TAG, "createOutputFile : Clean succeeded");
            }
        } else {
            Log.d(LOG_TAG, "createOutputFile : make dir");
            // A new folder is made readable, writable and executable for all users, not only the
            // owner.
            dirFile.mkdirs();
            dirFile.setWritable(true, false);
            dirFile.setReadable(true, false);
            dirFile.setExecutable(true, false);
        }

        Log.d(LOG_TAG, "createOutputFile, fileName : " + fileName);

        File file = new File(dirFile, fileName);

        // An existing file of the same name is deleted first; if deletion fails the same path is
        // still returned and the later FileOutputStream overwrites it.
        if (file.exists() && !file.delete()) {
            Log.d(LOG_TAG, "createOutputFile : file existed and couldn't be deleted");
            file = new File(dirFile, fileName);
        } else {
            Log.d(LOG_TAG, "createOutputFile : file does not exist or was deleted, we create one");
            file.createNewFile();
            file = new File(dirFile, fileName);
        }

        // Marked readable by all users, not only the owner.
        file.setReadable(true, false);

        return file;
    }

    private boolean isCompressionEnabled() {
        return isCompressionEnabled;
    }

    private String getUrlParameter(String query, String key) {
        // Returns the URL-decoded value of the first pair whose key matches exactly, or null when
        // the query is null or lacks the key; "id=7&filename=my%20doc.pdf" with key "filename"
        // gives "my doc.pdf", a bare "filename" gives "", and "k=a=b" gives "a" for key "k".
        String value = null;
        if (query == null) {
            return value;
        }
        for (String param : query.split("&")) {
            String pair[] = param.split("=");
            String tmpKey = pair[0];
            String tmpValue = "";
            if (pair.length > 1) {
                tmpValue = pair[1];
            }
            if (!tmpKey.equals(key)) {
                continue;
            }
            try {
                value = URLDecoder.decode(tmpValue, CHARSET);
            } catch (UnsupportedEncodingException e) {
                // Ignore
            }
            break;
        }
        return value;
    }
    
    /**
     * Tries each URL in order and stops at the first that answers 200 with a usable file name,
     * returning the saved file; failures give a DownloadFile whose message starts with "exception
     * ", or null when no URL produced either. asyncTask is the progress sink; when null, the path
     * comes from computeFilePath instead of createOutputFile. Non-empty data turns the request
     * into a form POST.
     */
    private DownloadFile download(Downloading asyncTask, String data, Context context, String forcedFilePath, String forcedFileName, boolean temporary, String... urls) {
        DownloadFile dlFile = null;
        boolean isSuccess = false;
        File outputFile = null;
        HttpURLConnection connection = null;

        try {
            for (String urlString : urls) {
                try {
					Log.d(LOG_TAG, "download URL : " + urlString);

					URL url = new URL(urlString);
					connection = (HttpURLConnection) url.openConnection();
					// Asks the server to close the connection after this response instead of
					// keeping it alive.
					connection.setRequestProperty("Connection", "Close");

					// URLs containing "/servlet/ACS?" are fetched as plain requests: no custom
					// User-Agent, no compression request, no POST body, and their stream is read
					// unwrapped.
					boolean isDirectBocsAcsGetDownload = urlString.contains("/servlet/ACS?");
					if (!isDirectBocsAcsGetDownload)
						connection.addRequestProperty("User-Agent", USER_AGENT);

					if (!isDirectBocsAcsGetDownload && isCompressionEnabled())
						connection.addRequestProperty("Accept-Encoding", "gzip, deflate");

					if (!isDirectBocsAcsGetDownload && data != null && data.length() > 0) {
						Log.d(LOG_TAG, "POST data : " + data);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setUseCaches(false);
						OutputStream out = connection.getOutputStream();
						String urlQuery = url.getQuery();
						String dataPost = "";

						// Query parameters from the URL are prepended to the POST body, so query
						// "id=7" and data "a=1" send "id=7&a=1".
						if (urlQuery != null && urlQuery.length() > 0) {
							dataPost = urlQuery + "&";
						}

						byte[] postData = (dataPost + data).getBytes(CHARSET);

						out.write(postData);
						out.flush();
						out.close();

					} else {
						Log.d(LOG_TAG, "URL connection");
						connection.connect();
					}
					Log.d(LOG_TAG, "HTTP response code : " + connection.getResponseCode());

					// Any other status throws IOException below, sending control to the catch
					// block, where a 500 response is searched for error headers.
					if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {

						String encoding = connection.getContentEncoding();
						String mime = connection.getContentType();

						// The name comes first from a filename parameter in the connection URL's
						// query, then from Content-Disposition.
						String fileName = getUrlParameter(connection.getURL().getQuery(), "filename");

						if (fileName == null || fileName.length() == 0) {

							String disposition = connection.getHeaderField("Content-Disposition");

							// Prefers the extended form filename*=utf-8'' and falls back to
							// filename=; the value runs to the next ";" and is URL-decoded, so
							// "attachment; filename*=utf-8''my%20doc.pdf" gives "my doc.pdf".
							String fileNameField = "filename*=utf-8''";
							if (disposition != null && disposition.indexOf(fileNameField) == -1) {
								fileNameField = "filename=";
							}

							Log.d(LOG_TAG, "Content disposition : " + disposition);
							fileName = parseParameters(disposition, fileNameField, ";");
							if (fileName != null) fileName = URLDecoder.decode(fileName, CHARSET);
						}
						if (fileName != null) {
							// Keeps only the last path segment, so "a/b/x.pdf" becomes "x.pdf".
							fileName = new File(fileName).getName();
						}
                        Log.d(LOG_TAG, "File name : " + fileName);

                        // Empty, "null", "." or ".." names count as a failed download; the
                        // exception is caught below and, the status being 200, the next URL is
                        // tried.
                        if(fileName == null || fileName.length() == 0 || "null".equals(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
                            throw new FileNotFoundException("Missing filename in response header : there's probably an error with the download, please consult server logs");
                        }

						// getContentLength is -1 when the length is unknown or exceeds an int, so
						// the raw header is parsed as a long; a malformed header throws
						// NumberFormatException, which ends all tries through the outer handler.
						long size = connection.getContentLength();

						if (size < 0) {
							String content_len = connection.getHeaderField("Content-Length");
							if (content_len != null && !content_len.isEmpty())
								size = Long.parseLong(content_len);
						}
                        Log.d(LOG_TAG, "Content size : " + size);

						// The extension is the text after the last dot ("report.v2.pdf" gives
						// "pdf"); it guesses the mime type when the server sends none and is
						// re-appended to a forced file name.
						int indexSeparator = fileName.lastIndexOf(".");

						String fileExtension = null;
						if (indexSeparator != -1)
							fileExtension = fileName.substring(indexSeparator + 1);

						if (mime == null && fileExtension != null) {
							MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
							mime = mimeMap.getMimeTypeFromExtension(fileExtension);
						}

						Log.d(LOG_TAG, "Content type : " + mime);

						// Without forcedFilePath the file goes to the app cache directory;
						// otherwise to that relative path under the app files directory.
						File dirFile = (forcedFilePath == null) ? context.getCacheDir() : new File(context.getFilesDir(), forcedFilePath);

						String tmpFilename = fileName;

						if (forcedFileName != null) {
							// Forced name "invoice" with server name "a.pdf" gives "invoice.pdf";
							// with no extension the forced name is used as is.
							tmpFilename = forcedFileName + (fileExtension != null ? "." + fileExtension : "");
						}

						// Without a task, computeFilePath picks the path, deleting any file
						// already there, and the file is created here.
						if (asyncTask == null && dirFile != null) {
							Log.d(LOG_TAG, "Target folder : " + dirFile.getPath());

							String finalPath = computeFilePath(dirFile, tmpFilename);

							if (finalPath != null) {
								outputFile = new File(finalPath);
								if (!outputFile.exists()) {
									if (dirFile != null) {
										dirFile.mkdirs();
									}
									outputFile.createNewFile();
								}
							}

						} else if (dirFile != null) {
							Log.d(LOG_TAG, "Target folder : " + dirFile.getPath());
							// With a task, createOutputFile may purge an oversized temporary
							// folder before creating the file.
							outputFile = createOutputFile(dirFile, tmpFilename, temporary);
						}

						// No file to write to: try the next URL
						if (outputFile == null) {
							// A null output file, when computeFilePath could not clear its path,
							// moves on to the next URL.
							continue;
						}
						Log.d(LOG_TAG, "File pointer : " + outputFile.getPath());

						InputStream input = null;
						OutputStream output = null;
						try {
							output = new BufferedOutputStream(new FileOutputStream(outputFile));

							// The stream is read unwrapped for ACS URLs or when compression is
							// off; otherwise gzip and deflate encodings are wrapped, deflate using
							// a raw Inflater (nowrap true) that expects no zlib header.
							if (isDirectBocsAcsGetDownload) {

								input = connection.getInputStream();

							} else {
								if (isCompressionEnabled() && encoding != null) {
									if (encoding.equalsIgnoreCase("gzip")) {
										input = new GZIPInputStream(connection.getInputStream());
									} else if (encoding.equalsIgnoreCase("deflate")) {
										input = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
									}
								} else {
									input = connection.getInputStream();
								}
							}

							byte[] buffer = new byte[BUFFER_SIZE];
							long total = 0;
							int count = 0;
							long percentage = 0;
							long currentTime = System.currentTimeMillis();
							int ellapsedTime = 0;
							// The first read happens before the loop; an empty body returns -1,
							// skips the loop and leaves an empty file.
							count = input.read(buffer);
							total += count;
							while (count > 0) {
								output.write(buffer, 0, count);
								count = input.read(buffer);
								ellapsedTime += (System.currentTimeMillis() - currentTime);
								total += count;

								// With compression, size counts bytes on the wire while total
								// counts decoded bytes, and with an unknown size there is nothing
								// to divide by, so each chunk only refreshes the byte-style
								// notification.
								if ((!isDirectBocsAcsGetDownload && isCompressionEnabled()) || size < 0) {
									if (asyncTask != null)
										asyncTask.publishDownloadingByte(fileName);
									if (ellapsedTime >= maxRefreshTimeCount) {
										ellapsedTime %= maxRefreshTimeCount;
										currentTime = System.currentTimeMillis();
										Log.d(LOG_TAG, "Downloaded : " + Long.toString(total));
									}
									continue;
								}
								// Size 200000 and total 131072 give 65.536, published as 65 only
								// because it exceeds the last published whole percentage; the cap
								// keeps bodies longer than announced at 100.
								float newpercentage = ((float) total / size) * 100;
								if (newpercentage > 100.00) {
									newpercentage = 100.00f;
								}
								Log.i(LOG_TAG, "Notif : newpercent : " + newpercentage);
								if ((int) newpercentage > percentage) {
									percentage = (int) newpercentage;
									if (asyncTask != null) {
										asyncTask.publishDownloadingPercent((int) percentage, fileName);
									}
									Log.d(LOG_TAG, "Percentage done : " + Integer.toString((int) percentage));
									if (ellapsedTime >= maxRefreshTimeProgress) {
										ellapsedTime %= maxRefreshTimeProgress;
										currentTime = System.currentTimeMillis();
									}
								}

							}

						} finally {
							if (output != null)
								output.close();
							if (input != null)
								input.close();
						}
						// Records the file, mime and server-derived name (not the forced one),
						// makes the file readable by all, and stops trying further URLs.
						dlFile = new DownloadFile(urlString, mime, outputFile, fileName);
						isSuccess = true;
						if (outputFile != null && outputFile.exists()) {
							outputFile.setReadable(true, false);
						}
						break;
					} else {
						Log.e(LOG_TAG, "HTTP response code running IOException");
						throw new IOException();
					}
				} catch (Exception e) {

					String dlErrorMessage = null;
					String dlWarningMessage = null;
					String message = null;

					try {
						// Only an IOException on a 500 response becomes a message here; for other
						// statuses dlFile keeps its earlier value and the loop moves to the next
						// URL.
						if (e instanceof IOException && connection != null && (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) ) {

							// check for D2-Exception header
							String bocsError = connection.getHeaderField("D2-Exception");
							Log.d(LOG_TAG, "bocsHeader : " + bocsError);

							// extract exception type and exception message
							if (bocsError != null) {
								// A D2-Exception header is split at its first U+00A6 character
								// into a type and a message; type "Warning" counts as a warning,
								// any other type as an error, and a header with no such character
								// yields neither.
								String bocsSeparator = Character.toString((char) Integer.parseInt("00A6", 16));
								int pipeIndex = bocsError.indexOf(bocsSeparator);
								Log.d(LOG_TAG, "pipeIndex : " + pipeIndex);
								if (pipeIndex != -1) {
									String exceptionType = bocsError.substring(0, pipeIndex);
									String exceptionMessage = bocsError.substring(pipeIndex + 1);
									Log.d(LOG_TAG, "type : " + exceptionType);
									Log.d(LOG_TAG, "message : " + exceptionMessage);

									if ("Warning".equals(exceptionType)) {
										dlWarningMessage = exceptionMessage;
									} else {
										// Error by default
										dlErrorMessage = exceptionMessage;
									}
								}

							}

							// otherwise check for error_message and warning_message HTTP headers
							else {
								// Without that header, error_message and warning_message headers
								// are used; the error wins when both exist, and the translated
								// generic error is the fallback.
								dlErrorMessage = connection.getHeaderField("error_message");
								connection.getHeaderField("error_full");
								connection.getHeaderField("error_details");
								dlWarningMessage = connection.getHeaderField("warning_message");
								connection.getHeaderField("warning_full");
								connection.getHeaderField("warning_details");
							}

							if (dlErrorMessage != null) {
								Log.e(LOG_TAG, "Has error message: " + dlErrorMessage);
								message = dlErrorMessage;
							} else if (dlWarningMessage != null) {
								Log.e(LOG_TAG, "Has warning message: " + dlWarningMessage);
								message = dlWarningMessage;
							} else {
								Log.e(LOG_TAG, "Error while trying to download");
								// Get the translation of the error message
								message = getTranslation(MSG_ERROR_MESSAGE);
							}

							Log.e(LOG_TAG, "Error message : " + message);

							// Prepare a message error
							message = "exception " + message;

							// The "exception " prefix marks a failure for openFile and
							// onPostExecute; the loop still continues, so a later URL can replace
							// it with a success.
							dlFile = new DownloadFile(message);									
						}
					} catch (Exception e1) {
						Log.e(LOG_TAG, "Has another exception : " + e1.getMessage());
						// If reading the failed response itself throws, all remaining URLs are
						// abandoned and this message is returned.
						dlFile = new DownloadFile("exception " + e1.getMessage());
						return dlFile;
					}

					// IOExceptions only log and fall through to the next URL; other exceptions are
					// rethrown to the outer handler, which ends all tries.
					if (e instanceof IOException) {
						// Don't print stack trace
						Log.e(LOG_TAG, "exception : " + e.getMessage());
					} else {
						Log.e(LOG_TAG, "Has exception : " + e.getMessage());
						throw e;
					}
				}
            }
            if (isSuccess) {
                if (outputFile != null) {
                    Log.d(LOG_TAG, "Download using URL successfull");
                }
            } else {
                Log.e(LOG_TAG, "Download using URL Not successfull");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in download " + e.getMessage());
            // Converts any escaping exception into an "exception "-prefixed DownloadFile.
            dlFile = new DownloadFile("exception " + e.getMessage());
        }
        return dlFile;
    }
    
    /**
     * Builds targetFolder/filename and clears that path: an existing file there is deleted and, if
     * deletion fails, null is returned. Names of 255 or more characters have their stem shortened
     * and then probe stem, stem-1, stem-2 and so on, each with the extension, for a free path,
     * stopping once the suffix passes 1000; if "x.pdf" exists, "x-1.pdf" is tried next.
     */
    private String computeFilePath(File targetFolder, String filename) {
        
        boolean isUnique = false;
        final int lastPointIndex = filename.lastIndexOf(".");
        String filenameNoExt = null;
        String filename_ext = "";
        if (lastPointIndex != -1){
        	filenameNoExt = filename.substring(0, lastPointIndex);
        	filename_ext = filename.substring(lastPointIndex);
        } else {
        	filenameNoExt = filename;
        }
        
        String finalPath = null;
        
        boolean truncated_filename = false;
        if(filename.length() >= 255){
        	  int newMaxFileLength = 255 - filename.length();

        	  filenameNoExt = filenameNoExt.substring(0, newMaxFileLength);
        	  truncated_filename = true;
        }
        
        if(truncated_filename){
        	final StringBuilder sb = new StringBuilder(64);
        	sb.append(targetFolder).append(File.separator).append(filenameNoExt);
        	final int sbOffset = sb.length();
        	int i = -1;
        	while (truncated_filename && !isUnique) {
        		i++; // first i=0 and nothing happen
        		// Append delete
        		sb.delete(sbOffset, sb.length());
        		if (i!= 0){
        			sb.append("-").append(i);
        		}
        		sb.append(filename_ext);
        		finalPath = sb.toString();
        		File f = new File(sb.toString());
        		if(!f.exists()){
        			isUnique = true;
        		} else {
        			isUnique = false;
        		}
        		if(i>1000) break; // avoid infinite loop
        	}
        } else {
        	final StringBuilder sb = new StringBuilder(64);
            	sb.append(targetFolder).append(File.separator).append(filenameNoExt).append(filename_ext);
            	finalPath = sb.toString();
        }
        
        File f = new File(finalPath);
        if (finalPath != null && f.exists()) {
            if (!f.delete()) {
                finalPath = null;
            }
        }
        return finalPath;
    }
    
    /**
     * Returns the text after the first occurrence of key up to the next separator or the end of
     * input, or null when input or key is null or key is absent; "inline; filename=a.pdf; x=1"
     * with key "filename=" and separator ";" gives "a.pdf".
     */
    private static String parseParameters(String input, String key, String separator) {

        String value = null;

        if (input != null && key != null) {
            int start = input.indexOf(key);

            if (start >= 0) {
                start += key.length();

                int end = input.indexOf(separator, start);

                if (end >= 0) {
                    value = input.substring(start, end);

                } else {
                    value = input.substring(start);
                }
            }
        }
        return value;
    }
    
    /**
     * Use showToast(message, false)
     *
     * @param message String that we should show
     * @see showToast
     */
    private void showToast(String message) {
        showToast(message, false);
    }
    
    /**
     * Show a toast message on the application
     *
     * @param message    String that we should show
     * @param isLongToast true : Long Toast ; false : Short Toast
     */
    private void showToast(String message, boolean isLongToast) {
        Toast toast;
        if (isLongToast) {
            toast = Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT);
        }
        // Shown at the bottom centre, raised 20 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.show();
    }
    
    /**
     * Asynchronous class in order to not block the ui
     *
     * @category Asynchronous Task
     */
    class Downloading extends AsyncTask<String, String, DownloadFile> {
        /**
         * Constructor inputs are forwarded to download; fileName is filled instead by the publish
         * methods with the server-derived name and later used in the success notification title.
         */
        private Context context;        
        private String fileName;
        private String forcedFilePath;
        private String forcedFileName;
        private boolean temporary;
        public Notification notifDownload;

        public Downloading(Context context, Notification notifDownload, String forcedFilePath, String forcedFileName, boolean temporary) {
            super();
            this.context = context;
            this.notifDownload = notifDownload;
            this.forcedFilePath = forcedFilePath;
            this.forcedFileName = forcedFileName;
            this.temporary = temporary;            
        }

        @Override
        protected DownloadFile doInBackground(String... params) {
            Log.d(LOG_TAG, "Before AsyncTask");
            // download runs on a new QuickLookPlugin instance rather than the enclosing one, so
            // its isCompressionEnabled flag is the field default, false; translations still follow
            // the caller because language is static.
            DownloadFile dl = new QuickLookPlugin().download(this, null, this.context, this.forcedFilePath, this.forcedFileName, temporary, params);

            Log.d(LOG_TAG, "After AsyncTask -> DownloadFile : " + (dl != null ? dl.file : null));

            return dl;
        }

        /**
         * Called in background to update the downloading progress status
         *
         * @param percentage percentage of the downloading
         */
        public void publishDownloadingPercent(int percentage, String fileName) {
            Log.i(LOG_TAG, "publishDownloadingPercent : File: " + fileName + " - " + percentage + "%");
            // Called from the copy loop on the background thread; shows a determinate bar and the
            // whole percentage.
            this.fileName = fileName;
            notifDownload.setProgress(true, percentage);
            notifDownload.setText("File: " + fileName + " - " + percentage + "%");
            notifDownload.notifyNotification();            
            Log.i(LOG_TAG, "File: " + fileName + " - " + percentage + "%");
        }
        
        
        /**
         * Called in background to update the downloading status when no percentage is available
         *
         * @param fileName name of the downloaded file
         */
        public void publishDownloadingByte(String fileName) {        	
            Log.d(LOG_TAG, "publishDownloadingByte : File : " + fileName);
            this.fileName = fileName;
            // Indeterminate progress: no bar value, and a text of the file name plus the
            // translated "downloading" suffix.
            notifDownload.setProgress(false, 0);
            String notifMessage = fileName + getTranslation(MSG_NOTIFICATION_DOWNLOADING_MESSAGE);
            notifDownload.setText(notifMessage);
            notifDownload.notifyNotification();
        }

        @Override
        protected void onPreExecute() {
            Log.d(LOG_TAG, "onPreExecute");
            // onPreExecute runs on the thread that called execute, so the toast and the initial
            // notification are posted to the activity's UI thread; a non-Activity context gets
            // neither.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        showToast(getTranslation(MSG_DOWNLOADING));
                        Log.i(LOG_TAG, "Initialize download notification");
	                    notifDownload.setTitle(getTranslation(MSG_NOTIFICATION_DOWNLOADING_TITLE));
	                    notifDownload.setIcon(R.drawable.icon);
	                    notifDownload.notifyNotification();
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(DownloadFile dlFile) {
            if(dlFile != null){
                // Runs on the main thread after doInBackground; a null result updates nothing.
                boolean containsException = dlFile.startsWith("exception ");
                
                // Strips the "exception " prefix, so "exception Timeout" becomes a DownloadFile
                // with message "Timeout".
                if(containsException) dlFile = dlFile.split("exception ");                
                
                // On failure the notification shows the error title and the stripped message; on
                // success, the success message and the last published file name plus " is
                // downloaded.", then it is cancelled. The toast shows the translated generic
                // message in both cases.
                String title_key = containsException ? MSG_ERROR_TITLE : MSG_SUCCESS_TITLE;
                String message_key = containsException ? MSG_ERROR_MESSAGE : MSG_SUCCESS_MESSAGE;
                String title = getTranslation(title_key);
                String message = getTranslation(message_key);
                
                showToast(message);
                Log.d(LOG_TAG, "POST" + ((containsException) ? dlFile.getMessage() : message));
                Log.d(LOG_TAG, "POST"+ ((containsException) ? title : fileName+title));  

                notifDownload.setText(containsException ? dlFile.getMessage() : message);
                notifDownload.setProgressEnd();
                notifDownload.setTitle(containsException ? title : fileName+title);
	            notifDownload.notifyNotification();
                
                if(!containsException) notifDownload.cancel ();
            }
        }
        
    }
    
    
    /**
     * Internal class used in the implementation of the Downloading async task
     *
     * @category Downloading Notification
     */
    class DownloadFile {

        /**
         * Holds either a success (url, mime, file and fileName set, message null) or a failure
         * (only message set); openFile tells them apart by whether message is null.
         */
        String url;
        String mime;
        File file;
        String fileName;
        String message;

        public DownloadFile(String message) {
            this.message = message;
        }

        public DownloadFile(String url, String mime, File file, String fileName) {
            this.url = url;
            this.mime = mime;
            this.file = file;
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        public String getMime() {
            return mime;
        }

        public File getFile() {
            return file;
        }
        
        public String getFileName() {
            return fileName;
        }

        public String getMessage() {
            return message;
        }
        
        public boolean startsWith(String expression){
            // False when either the expression or the message is null.
            return (expression != null && message != null && message.startsWith(expression));
        }        
        
        /**
         * Returns a new message-only DownloadFile with the first expression.length() characters
         * dropped; it assumes the message starts with expression and carries none of the other
         * fields.
         */
        public DownloadFile split(String expression){
            int pos = expression.length();
            DownloadFile part = new DownloadFile(message.substring(pos));
            Log.d(LOG_TAG, "split function : part.message = " + part.message);
            return part;
        }

    }
}
