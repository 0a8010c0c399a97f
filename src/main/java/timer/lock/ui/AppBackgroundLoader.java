package timer.lock.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import droid.background.download.ServerCredentials;
import velrezo.applock.TimeBackGroundsActivity;
import model.BackgroundItem;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AppBackgroundLoader {
    PackageManager packageManager;

    @SuppressLint("DefaultLocale")
    private boolean hasBackgroundFile(String backgroundName) {
        String fileName = backgroundName.toLowerCase();
        File backgroundFolder = new File(TimeBackGroundsActivity.backgroundDir);
        File[] files = null;
        try {
            files = backgroundFolder.listFiles();
            for (File file : files) {
                try {
                    if (file.getName().length() >= 3) {
                        if (file.getName().startsWith(fileName)) {
                            fileName = file.getName();
                        }
                    }
                    else {
                        fileName = file.getName();
                    }
                }
                catch (Exception eOne) {
                    fileName = file.getName();
                }
            }
        }
        catch (Exception e) {
            fileName = backgroundName;
        }
        File backgroundFile = new File(TimeBackGroundsActivity.backgroundDir + "/" + fileName);
        return backgroundFile.isFile() && backgroundFile.exists();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public ArrayList loadAppBackgrounds(Activity activity) {
        packageManager = activity.getPackageManager();
        ArrayList backgroundList = new ArrayList();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        SoapObject thumbRequest = new SoapObject("GetAppsData", "GetAppsData");
        SoapSerializationEnvelope thumbEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        PropertyInfo userInfo = new PropertyInfo();
        userInfo.setName("UserId");
        userInfo.setValue(ServerCredentials.accountEmail);
        thumbRequest.addProperty(userInfo);

        PropertyInfo passwordInfo = new PropertyInfo();
        passwordInfo.setName("Password");
        passwordInfo.setValue(ServerCredentials.accountPassword);
        thumbRequest.addProperty(passwordInfo);

        PropertyInfo packageInfo = new PropertyInfo();
        packageInfo.setName("PackageId");
        packageInfo.setValue("timer.lock.private");
        thumbRequest.addProperty(packageInfo);

        PropertyInfo folderInfo = new PropertyInfo();
        folderInfo.setName("FolderName");
        folderInfo.setValue("Thumb");
        thumbRequest.addProperty(folderInfo);

        PropertyInfo callActionInfo = new PropertyInfo();
        callActionInfo.setName("CallActionName");
        callActionInfo.setValue("name");
        thumbRequest.addProperty(callActionInfo);

        thumbEnvelope.setOutputSoapObject(thumbRequest);
        thumbEnvelope.dotNet = true;

        HttpTransportSE thumbTransport = new HttpTransportSE("http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL");
        try {
            thumbTransport.call("GetAppsData/GetAppsData", thumbEnvelope);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            SoapObject thumbResponse = (SoapObject) thumbEnvelope.getResponse();
            String[] thumbNames = new String[thumbResponse.getPropertyCount()];
            for (int i = 0; i < thumbResponse.getPropertyCount(); i++) {
                thumbNames[i] = thumbResponse.getProperty(i).toString().substring(0, thumbResponse.getProperty(i).toString().lastIndexOf("."));
            }
        } catch (SoapFault e) {
        } catch (NullPointerException e) {
            Log.e("main", "null pointer " + e);
        } catch (Exception e) {
        }

        SoapObject getAppsDataRequest = new SoapObject("GetAppsData", "GetAppsData");
        SoapSerializationEnvelope getAppsDataEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        PropertyInfo userInfo1 = new PropertyInfo();
        userInfo1.setName("UserId");
        userInfo1.setValue(ServerCredentials.accountEmail);
        getAppsDataRequest.addProperty(userInfo1);

        PropertyInfo passwordInfo1 = new PropertyInfo();
        passwordInfo1.setName("Password");
        passwordInfo1.setValue(ServerCredentials.accountPassword);
        getAppsDataRequest.addProperty(passwordInfo1);

        PropertyInfo packageInfo1 = new PropertyInfo();
        packageInfo1.setName("PackageId");
        packageInfo1.setValue("timer.lock.private");
        getAppsDataRequest.addProperty(packageInfo1);

        PropertyInfo folderInfo1 = new PropertyInfo();
        folderInfo1.setName("FolderName");
        folderInfo1.setValue("Background");
        getAppsDataRequest.addProperty(folderInfo1);

        PropertyInfo callActionInfo1 = new PropertyInfo();
        callActionInfo1.setName("CallActionName");
        callActionInfo1.setValue("name");
        getAppsDataRequest.addProperty(callActionInfo1);

        getAppsDataEnvelope.setOutputSoapObject(getAppsDataRequest);
        getAppsDataEnvelope.dotNet = true;

        HttpTransportSE getAppsDataTransport = new HttpTransportSE("http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL");
        try {
            getAppsDataTransport.call("GetAppsData/GetAppsData", getAppsDataEnvelope);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // Names of the background images, without file extension
        String[] extensionNames = null;
        try {
            SoapObject extensionResponse = (SoapObject) getAppsDataEnvelope.getResponse();
            extensionNames = new String[extensionResponse.getPropertyCount()];
            for (int i = 0; i < extensionResponse.getPropertyCount(); i++) {
                extensionNames[i] = extensionResponse.getProperty(i).toString().substring(0, extensionResponse.getProperty(i).toString().lastIndexOf("."));
            }
        } catch (SoapFault e) {
            extensionNames = new String[]{};
        } catch (NullPointerException e) {
            Log.e("main", "null pointer " + e);
            extensionNames = new String[]{};
        } catch (Exception e) {
        }

        try {
            for (int i = 0; i < extensionNames.length; i++) {
                if (!hasBackgroundFile(extensionNames[i])) {
                    backgroundList.add(new BackgroundItem(
                            "http://apps.appdata-service.example/admin/apps/timer.lock.private/Background/" + extensionNames[i] + ".png",
                            "http://apps.appdata-service.example/admin/apps/timer.lock.private/Thumb/" + extensionNames[i] + ".png"));
                }
            }
        } catch (Exception e) {
        }

        return backgroundList;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String[] sendMail(String emailAddress, String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        SoapObject sendMailRequest = new SoapObject("SendMail", "SendMail");
        SoapSerializationEnvelope sendMailEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        PropertyInfo emailInfo = new PropertyInfo();
        emailInfo.setName("EmailId");
        emailInfo.setValue(emailAddress);
        sendMailRequest.addProperty(emailInfo);

        PropertyInfo passwordInfo = new PropertyInfo();
        passwordInfo.setName("Password");
        passwordInfo.setValue(password);
        sendMailRequest.addProperty(passwordInfo);

        sendMailEnvelope.setOutputSoapObject(sendMailRequest);
        sendMailEnvelope.dotNet = true;

        HttpTransportSE sendMailTransport = new HttpTransportSE("http://mailservice.mail-relay.example/SENDMAIL.asmx?op=SendMail");
        try {
            sendMailTransport.call("SendMail/SendMail", sendMailEnvelope);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        String[] mailResults;
        try {
            Object response = sendMailEnvelope.getResponse();
            // A plain result (such as "Sent") comes back as text rather than as a SoapObject.
            if (response != null && !(response instanceof SoapObject)) {
                return new String[]{response.toString()};
            }
            SoapObject mailResponse = (SoapObject) response;
            mailResults = new String[mailResponse.getPropertyCount()];
            for (int i = 0; i < mailResponse.getPropertyCount(); i++) {
                mailResults[i] = mailResponse.getProperty(i).toString();
            }
            return mailResults;
        } catch (SoapFault e) {
        } catch (Exception e) {
        }

        mailResults = new String[]{};
        return mailResults;
    }
}
