/*
 * Unlocks premium content when the user enters a code tied to this device. Both checks build the
 * string "premium" plus NetworkChecker.getDeviceId and use AES/CBC/PKCS5Padding, each with its own
 * built-in key string. Input longer than 11 characters is Base64-decoded and decrypted. Shorter
 * input is compared with the start of the encrypted device string. On a match, the groups table is
 * updated through MyContentProvider.
 */
package com.easy.speaking.free;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PremiumDialogFragment extends DialogFragment {
	private Button registerButton;
	private EditText phoneEditText;
	/**
	 * Holds the numeric code of the last exception caught by either check, shown after "Error : ".
	 * It is "0 " until an exception occurs, and a plain mismatch leaves the previous code in
	 * place.
	 */
	private String errorMessage = "0 ";
	
	View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	// Short codes: the entered text must equal the first 11 chars of the encrypted device key
	private boolean matchesEncryptedKey () {
    	
    	String key = "premium";
    	key += NetworkChecker.getDeviceId(getActivity());
    	
    	String encryptedString;
    	
    	try { 
    		String seedBox = "YOUR_AES_KEY_16B";
    		SecretKeySpec skeySpec = new SecretKeySpec(seedBox.getBytes("UTF-8"), "AES");

    		byte[] iv = new byte[16];
    		for (int i = 0; i < iv.length; i++) {
    			iv[i] = 0;
    		}
    		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

    		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
    		// The output is padded to whole 16-byte blocks. If the device id were 16 characters,
    		// the 23-byte string would become 32 bytes, which is 44 Base64 characters plus the
    		// trailing newline that Base64.DEFAULT adds.
    		byte[] encrypted = cipher.doFinal(key.getBytes("UTF-8"));
    		
    		encryptedString = Base64.encodeToString(encrypted, Base64.DEFAULT);
    	} catch (NoSuchAlgorithmException e) {
    		errorMessage = "1 ";
    		return false;
    	} catch (NoSuchPaddingException e) {
    		errorMessage = "2 ";
    		return false;
    	} catch (InvalidKeyException e) {
    		errorMessage = "3 ";
    		return false;
    	} catch (IllegalBlockSizeException e) {
    		errorMessage = "4 ";
    		return false;
    	} catch (BadPaddingException e) {
    		errorMessage = "5 ";
    		e.printStackTrace();
    		encryptedString = null;
    	} catch (InvalidAlgorithmParameterException e) {
    		errorMessage = "6 ";
    		return false;
    	} catch (UnsupportedEncodingException e) {
    		errorMessage = "7 ";
    		return false;
    	}
    		
    	String userPurchase = phoneEditText.getText().toString();
		
    	// Only the first 11 characters are compared, so the entry must be exactly those 11
    	// characters. The click handler sends every entry of 11 or fewer characters here.
    	return encryptedString.substring(0, 11).equals(userPurchase);
    }
	
	// Long codes: the entered text must decrypt to the device key
	private boolean matchesDecryptedKey () {
		
		String key = "premium";
    	key += NetworkChecker.getDeviceId(getActivity());
		
		String errorCode = "7 ";
    	
    	try { 
    		String seedBox = "YOUR_AES_KEY2_16";
    		SecretKeySpec skeySpec = new SecretKeySpec(seedBox.getBytes("UTF-8"), "AES");

    		byte[] iv = new byte[16];
    		for (int i = 0; i < iv.length; i++) {
    			iv[i] = 0;
    		}
    		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

    		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
    		String userPurchase = phoneEditText.getText().toString();
    		
    		// The entered code is Base64 text. Decrypting it with this key and IV must give back
    		// exactly "premium" plus the device id.
    		byte[] encryptedText = Base64.decode(userPurchase, Base64.DEFAULT);
    		
    		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
    		encryptedText = cipher.doFinal(encryptedText);
    		
    		// The decrypted bytes are read with the platform default charset and must equal the
    		// whole device string exactly.
    		return key.equals(new String(encryptedText));
    	} catch (NoSuchAlgorithmException e) {
    		errorCode = "1 ";
    	} catch (NoSuchPaddingException e) {
    		errorCode = "2 ";
    	} catch (InvalidKeyException e) {
    		errorCode = "3 ";
    	} catch (IllegalBlockSizeException e) {
    		errorCode = "4 ";
    	} catch (BadPaddingException e) {
    		errorCode = "5 ";
    	} catch (InvalidAlgorithmParameterException e) {
    		errorCode = "6 ";
    	} catch (UnsupportedEncodingException e) {
    		errorCode = "7 ";
    	}
		
		// Reached only when an exception was caught. A clean decrypt that does not match returns
		// false above without touching errorMessage.
		errorMessage = errorCode;
		
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_tel_buy, container, false);
		WebView myWebView = (WebView) v.findViewById(R.id.contact);
		myWebView.loadUrl("file:///android_asset/contact.html");

		Button cancelButton = (Button) v.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(cancelListener);

		getDialog().setTitle("Speak English");

		phoneEditText = (EditText) v.findViewById(R.id.phEditText);
		
		registerButton = (Button) v.findViewById(R.id.btnReg);
		
		
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The length decides the check: 12 or more characters take the decrypt path, and
				// 11 or fewer take the short-code comparison.
				if(phoneEditText.getText().toString().length() > 11) {
					if (!matchesDecryptedKey()) {
						NetworkChecker.showMessage(getActivity(), "Error : " + errorMessage + getString(R.string.error_iab_payload));
						return;
					} else {
						String whereClause = null;
						ContentValues updateValues = new ContentValues();
						updateValues.put("groupOrderIndex", "1");
						Uri myUri = Uri.parse(MyContentProvider.todosUri + "/" + 10000);
						getActivity().getContentResolver().update(myUri,updateValues, whereClause, null);
						NetworkChecker.showMessage((Context) getActivity(), getString(R.string.thanks_subscription));
					}
				} else {
					if (matchesEncryptedKey() == false) {
						NetworkChecker.showMessage(getActivity(), "Error : " + errorMessage + getString(R.string.error_iab_payload));
						return;
					} else {
						String whereClause = null;
						ContentValues updateValues = new ContentValues();
						updateValues.put("groupOrderIndex", "1");
						Uri myUri = Uri.parse(MyContentProvider.todosUri + "/" + 10000);
						getActivity().getContentResolver().update(myUri,updateValues, whereClause, null);
						NetworkChecker.showMessage((Context) getActivity(), getString(R.string.thanks_subscription));
					}
				}
				// Reached only after a successful unlock. A failed check returns early and leaves
				// the dialog open for another try.
				dismiss();
			}
		});
		return v;
	}
}
