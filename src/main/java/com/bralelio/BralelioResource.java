/*
 * Handles one named blob resource through a two-step protocol. A GET to a location endpoint under
 * the app's blob URL returns JSON whose "URI" field is the place to download from, upload to or
 * delete at. A second request then goes to that URI. Each step checks its own expected status
 * code. Each callback form runs the matching blocking method on a NetworkTask and reports its
 * result or BralelioException to the callback.
 */
package com.bralelio;

import android.webkit.MimeTypeMap;

import com.bralelio.exception.BralelioException;
import com.bralelio.net.ByteArrayContent;
import com.bralelio.net.Content;
import com.bralelio.net.FileContent;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.NetworkTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class BralelioResource {

  private final KCSClient knvy;
  private final String name;
  private final String baseurl;
  private final RequestBuilderFactory rbfactory;

  /**
   * Flattens the cause into the message text behind an operation label; the exception itself is
   * not chained as the cause.
   */
  static BralelioException requestFailed(String type, Exception cause) {
    return new BralelioException(type + ": " 
        + cause.getClass().getName() + ": " + cause.getMessage());
  }

  public BralelioResource(KCSClient knvyclient, String resourceId) {
    this(knvyclient, resourceId, new RequestBuilderFactory());
  }

  /**
   * Takes the factory as a parameter so the requests this resource makes can be swapped out.
   */
  protected BralelioResource(KCSClient knvyclient, String resourceId,
      RequestBuilderFactory factory) {
    this.knvy = knvyclient;
    this.name = resourceId;

    String domain = knvyclient.httpsHostPortUrl();
    String appkey = knvyclient.settings().getString(BralelioSettings.Option.APP_KEY);
    baseurl = String.format("%s/blob/%s", domain, appkey);

    this.rbfactory = factory;
  }
  
  
  /**
   * Asks baseurl/download-loc/name for the download location. A status other than 200 throws, and
   * a missing "URI" field is reported as a "download url" failure.
   */
  public String getUriForResource() throws BralelioException {
    String path = String.format("%s/download-loc/%s", baseurl, this.name);
    final RequestBuilder rbuilder = rbfactory.create(RequestBuilder.GET, knvy, path);
    // The cast assumes the factory returns a ScalarResponse for this request; any other Response
    // type throws ClassCastException.
    ScalarResponse r = (ScalarResponse) rbuilder.makeRequest();
    if (r.getStatusCode() != 200) {
      throw new BralelioException("download-loc: " + r.getErrorText());
    }
    JSONObject jsonobj = r.getJsonObject();
    try {
      return jsonobj.getString("URI");
    } catch (JSONException je) {
      throw requestFailed("download url", je);
    }
  }
  
  public void getUriForResource(BralelioCallback<String> callback) {
    new NetworkTask<String>(callback) {
      public String perform() throws BralelioException {
        return getUriForResource();
      }
    }.execute();
  }

  /**
   * First step shared by both upload forms. It returns the whole response so performUpload can
   * read the "URI" from it.
   */
  private ScalarResponse obtainUploadUrl() throws BralelioException {
    String path = String.format("%s/%s/%s", baseurl, "upload-loc", name);
    final RequestBuilder rbuilder = rbfactory.create(RequestBuilder.GET, knvy, path);
    ScalarResponse r = (ScalarResponse) rbuilder.makeRequest();
    if (r.getStatusCode() != 200) {
      throw new BralelioException("upload-loc: " + r.getErrorText());
    }
    return r;
  }

  /**
   * Returns an InputStream for reading from a BralelioResource.
   * 
   * @return InputStream
   * @throws BralelioException
   */
  public InputStream openRawResource() throws BralelioException {
    // Like the other operations, this asks for the location first, then reads the resource there.
    String path = getUriForResource();
    // The second GET goes to the absolute URI returned by the service, not to a path under
    // baseurl.
    final RequestBuilder rbuilder = rbfactory.create(RequestBuilder.GET, knvy, path);
    Response r = rbuilder.makeRequest();
    if (r.getStatusCode() != 200) {
      throw new BralelioException("download-loc: " + r.getErrorText());
    }
    return r.getInputStream();        
  }
  
  public void openRawResource(BralelioCallback<InputStream> callback) {
    new NetworkTask<InputStream>(callback) {
      public InputStream perform() throws BralelioException {
        return openRawResource();
      }
    }.execute();
  }
  
  /**
   * Second step of remove: it reads "URI" from the location response and sends DELETE there. Only
   * 202 counts as success.
   */
  private void performDelete(ScalarResponse r) throws BralelioException {
    JSONObject jsonobj = r.getJsonObject();
    String url = null;
    try {
      url = jsonobj.getString("URI");
    } catch (JSONException je) {
      throw requestFailed("file remove", je);
    }
    final RequestBuilder rbuilder = rbfactory.create(RequestBuilder.DELETE, knvy, url);
    Response r2 = rbuilder.makeRequest();
    if (r2.getStatusCode() != 202) {
      throw new BralelioException("remove file from azure: " + r2.getErrorText());
    }
  }
  
  /**
   * Second step of both uploads: PUT of the content to the returned "URI". Only 201 counts as
   * success, so even a 200 throws.
   */
  private void performUpload(ScalarResponse r, Content data) throws BralelioException {
    JSONObject jsonobj = r.getJsonObject();
    String url = null;
    try {
      url = jsonobj.getString("URI");
    } catch (JSONException je) {
      throw requestFailed("file upload", je);
    }
    final RequestBuilder rbuilder = rbfactory.create(RequestBuilder.PUT, knvy, url);
    rbuilder.setRequestData(data);
    Response r2 = rbuilder.makeRequest();
    if (r2.getStatusCode() != 201) {
      throw new BralelioException("upload to azure: " + r2.getErrorText());
    }
  }
  
  /**
   * Removes the resource from the Blob store.
   * 
   * @throws BralelioException
   */
  public void remove() throws BralelioException {
    // request azure URI first
    String path = String.format("%s/remove-loc/%s", baseurl, this.name);
    final RequestBuilder rbuilder = rbfactory.create(RequestBuilder.GET, knvy, path);
    ScalarResponse r = (ScalarResponse) rbuilder.makeRequest();
    if (r.getStatusCode() != 200) {
      throw new BralelioException("upload-loc: " + r.getErrorText());
    }
    // have uri, delete the file
    performDelete(r);
  }

  public void remove(BralelioCallback<Void> callback) {
    new NetworkTask<Void>(callback) {
      public Void perform() throws BralelioException {
        remove();
        return null;
      }
    }.execute();
  }
  
  /**
   * Uploads a Raw byte[] to a BralelioResource.
   * 
   * @param data array of bytes to go up to Blob store
   * @throws BralelioException
   */
  public void upload(byte[] data) throws BralelioException {
    // The location is requested before the content is built, so a null data array fails only after
    // that request has gone out.
    ScalarResponse r = this.obtainUploadUrl();
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    // The byte count is passed as the content length along with the stream over the same array.
    ByteArrayContent content = new ByteArrayContent(bis, data.length);
    // have uri, send the file
    performUpload(r, content);
  }
  
  public void upload(byte[] data, BralelioCallback<Void> callback) {
    new NetworkTask<Void>(callback) {
      public Void perform() throws BralelioException {
        upload(data);
        return null;
      }
    }.execute();
  }

  /**
   * Uploads a Raw file contents up to BralelioResource, guesses content-type.
   * 
   * @param file file to go up to Blob store
   * @throws BralelioException
   */
  public void upload(File file) throws BralelioException {
    ScalarResponse r = this.obtainUploadUrl();
    FileBody content;
    // The content type is guessed from the extension of the resource name, not of the file. For
    // example, name "photo.jpg" gives extension "jpg", which is looked up in MimeTypeMap.
    if (this.name.lastIndexOf(".") != -1) {
      String ext = this.name.substring(this.name.lastIndexOf(".") + 1);
      String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      content = new FileBody(file, contentType);
    } else {
      // With no dot in the resource name, FileBody picks its own default content type.
      content = new FileBody(file);
    }
    FileContent fileContent = new FileContent(content);
    // have uri, send the file
    performUpload(r, fileContent);
  }
  
  public void upload(File file, BralelioCallback<Void> callback) {
    new NetworkTask<Void>(callback) {
      public Void perform() throws BralelioException {
        upload(file);
        return null;
      }
    }.execute();
  }

}
