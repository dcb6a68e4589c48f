/*
 * Posts one local file as a multipart form part to a URL with Apache HttpClient, printing the
 * response or the stack trace of an I/O failure. main runs it against a fixed local endpoint.
 */
package com.zalrizo.http;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {

    public static void uploadFile(String url, String fileName) {

        MultipartEntity mpe = new MultipartEntity();

        ContentBody cbFile = new FileBody(new File(fileName));
        // The server must read the upload from the form field named "file".
        mpe.addPart("file", cbFile);

        HttpPost post = new HttpPost(url);

        post.setEntity(mpe);

        HttpClient client = new DefaultHttpClient();

        try {
            HttpResponse response = client.execute(post);
            // Prints the response object's string form, which is the status line and headers, not
            // the body.
            System.out.println(response);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    
    public static void main(String[] args) {
        uploadFile("http://localhost:8180/tabbed/api/upload", "/tmp/a.out");
    }

}
