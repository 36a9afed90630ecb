/*
 * Lets the player pick a gallery picture or take a photo, has it cropped to a 120 by 120 square,
 * saves it and uploads it as the player's head image. A gallery pick and the crop that follows a
 * camera shot both return under PHOTO_PICKED_WITH_DATA, so onActivityResult handles them the same
 * way: it saves the bitmap, encodes it and calls uploadBytes. uploadByteHandler starts the crop on
 * message 2 and receives the upload result on message 1. mCurrentPhotoFile must be set before
 * message 2 arrives, and progressDialog before message 1.
 */
package com.pelrirel.cardgame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelrirel.cardgame.http.HttpPostThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetPlayerIconActivity extends Activity implements View.OnClickListener
{

	/**
	 * Request codes for startActivityForResult; doCropPhoto also uses PHOTO_PICKED_WITH_DATA, so a
	 * cropped camera shot takes the gallery branch.
	 */
	private static final int CAMERA_WITH_DATA = 0;
	private static final int PHOTO_PICKED_WITH_DATA = 1;
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	public byte[] bytes;
	ImageButton camera, picfile;
	File mCurrentPhotoFile;
	ImageView selectpic;
	ImageButton exitbtn;
	private String uploadFile = "/image.jpg";
	String TAG = "GetPlayerIconActivity";
	ProgressDialog progressDialog;
	/**
	 * Read from the launching intent's "user_id" extra, 0 if absent; it picks the upload host and
	 * is sent as the uid parameter.
	 */
	public int user_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	setTheme(R.style.Transparent);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);    		
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
    	setContentView(R.layout.activity_get_player_icon);
    	
		initView();
		Intent i = this.getIntent();  
        user_id  = i.getIntExtra("user_id", 0);
	}


	public void initView()
	{
		picfile = (ImageButton) findViewById(R.id.picfile);
		camera = (ImageButton) findViewById(R.id.camera);
		selectpic = (ImageView) findViewById(R.id.selectpic);
		exitbtn = (ImageButton)findViewById(R.id.exitbtn);
		picfile.setOnClickListener(this);
		camera.setOnClickListener(this);
		exitbtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.exitbtn:
				// Native code is told the screen is closing before finish; the back key below does
				// the same and consumes the event.
				NativeCall cback = new NativeCall();
    		    cback.JavaCamera();
				finish();
			break;
		case R.id.picfile:
			getPicFromContent();
			break;
		case R.id.camera:
			getPicFromCapture();
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
				NativeCall cback = new NativeCall();
    		    cback.JavaCamera();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

    }
	/** 从相机获取图片 */
	private void getPicFromCapture()
	{

		// The shot is written to external storage, so without mounted media only a toast appears
		// and no camera is started.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			
			PHOTO_DIR.mkdir();  
            // Kept in a field because the crop started later from the handler reads this file.
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());  
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
			Uri uri = Uri.fromFile(mCurrentPhotoFile);
            String newStr = uri.toString();
            Log.v(TAG,newStr);
			// With EXTRA_OUTPUT the camera writes the picture to this file and not into the result
			// intent, which is why the crop works from the file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		}
		else
		{
			Toast.makeText(this, "没有sd卡", Toast.LENGTH_LONG).show();
		}
	}
	private String getPhotoFileName() {  
            Date date = new Date(System.currentTimeMillis());  
            // IMG is quoted literal text, so a name is IMG_, eight date digits, an underscore, six
            // time digits and .jpg; two shots in one second share a name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");  
                return dateFormat.format(date) + ".jpg";  
        }
	/** 从图库选择图片 */
	private void getPicFromContent()
	{
		try
		{
			Intent intent = getPhotoPickIntent();

			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "错误", Toast.LENGTH_LONG).show();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult Begin");
		// Cancelled or failed results do nothing and the screen stays open.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case CAMERA_WITH_DATA:
			{
				Log.v(TAG,"照相机回来了吗");
				// 拍照完成后交给处理器去启动裁剪
				Message msg =  new Message();
				// Only a message is posted here; the handler then starts the crop.
				msg.what = 2;
				uploadByteHandler.sendMessage(msg);
				break;
			}

			case PHOTO_PICKED_WITH_DATA:
			{
				Log.v(TAG, "PHOTO_PICKED_WITH_DATA");
				
				if (data == null || data.getExtras() == null)
				{
						Log.v(TAG, "相机剪切图片失败，请重试");
					return;
				}
				Bundle extras = data.getExtras();
				// The crop returns the bitmap itself under "data" because the intents set
				// return-data to true.
				Bitmap bitmap = (Bitmap)extras.get("data"); 
				FileOutputStream outCur = null;
				FileOutputStream outNew = null;
				try
				{
					String imageCurPath = getApplication().getFilesDir() + uploadFile;
					Log.v(TAG, "imageCurPath = " + imageCurPath);
					File fileCur = new File(imageCurPath);

					if (fileCur.exists()) // 如果文件存在，删除它
					{
						fileCur.delete();
					}
					fileCur.createNewFile(); // 然后创建
					outCur = new FileOutputStream(fileCur); // 打开文件输出流

					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outCur);
					outCur.flush();

					// A second copy of the same bitmap; after a good upload the handler renames
					// this one, while image.jpg stays in place.
					String imageNewPath = getApplication().getFilesDir() + "/imageNew.jpg";
					Log.v(TAG, "imageNewPath = " + imageNewPath);
					File fileNew = new File(imageNewPath);
					if (fileNew.exists()) // 如果文件存在，删除它
					{
						fileNew.delete();
					}
					fileNew.createNewFile(); // 然后创建

					outNew = new FileOutputStream(fileNew); // 打开文件输出流
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outNew);
					outNew.flush();

					ByteArrayOutputStream baout = new ByteArrayOutputStream();
					// The upload bytes use quality 100 while both files use 90, so what is sent
					// differs from the saved copies.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baout);
					bytes = baout.toByteArray();

					outCur.close();
					outNew.close();
					uploadBytes(bytes);
				}
				catch (Exception e)
				{
					Log.v(TAG, "Exception1");
					Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (outCur != null)
							outCur.close();

						if (outNew != null)
							outNew.close();

					}
					catch (Exception e)
					{
						Log.v(TAG, "Exception2");
						e.printStackTrace();
					}

				}

				break;
			}

			}
			Log.v(TAG, "onActivityResult End");
		}

	}
    /**
     * Built during construction of the activity on the main thread, so the crop start and the
     * upload result are both handled on that thread.
     */
    Handler uploadByteHandler = new Handler()
			{
				// 重写消息处理函数
				public void handleMessage(Message msg)
				{

					switch (msg.what)
					{
					// 上传结果
					case 1:
					{
						// The upload reports an HttpPostResult in obj; null or any status other
						// than SUCCESS shows a toast and keeps the screen open for another try.
						HttpPostThread.HttpPostResult ret = (HttpPostThread.HttpPostResult) msg.obj;
						if (ret ==null || ret.status!=HttpPostThread.SUCCESS)
						{
							Log.v(TAG,"upload failed");
							Toast.makeText(GetPlayerIconActivity.this, "上传失败！", 2000).show();
							progressDialog.dismiss();
						}
						else
						{
							Log.v(TAG,"upload success ret:"+ret);
							String path = getApplication().getFilesDir()+"/imageNew.jpg";
							File file =new File(path);
							if(file.exists())
							{
								// respStr is joined to the files directory with no separator: a
								// reply of "/42" gives files/42.jpg, while "42" gives files42.jpg,
								// which fails the check below.
								String newHeadPath =  getApplication().getFilesDir()+ret.respStr + ".jpg";
								File newHeadFile = new File(newHeadPath);
								// Canonical paths resolve "..", so a reply that climbs out of the
								// files directory is not used as a rename target.
								if(isInsideDir(getApplication().getFilesDir(), newHeadFile))
								{
									file.renameTo(newHeadFile);
									Log.v(TAG,"upload success ret:changeNameSuc");
								}	
								
								NativeCall jniBack = new NativeCall();
								// Native code gets the reply whenever imageNew.jpg existed, even
								// if the rename was skipped.
								jniBack.JavaImageUpdateSuc(ret.respStr);
							}
							progressDialog.dismiss();
							finishMyself();
						}
						break;
					}
					// 启动裁剪
					case 2:
					    doCropPhoto(mCurrentPhotoFile);
						break;
					default:
						break;

					}

					super.handleMessage(msg);

				}
			};
				/**
				 * The spinner cannot be cancelled and stays until message 1 reaches the handler,
				 * which dismisses it on success and on failure.
				 */
				void uploadBytes(final byte[] bytes)
				{
					progressDialog = new ProgressDialog(this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setMessage("上传中，请稍候...");
 					progressDialog.show();
					// The host number is user_id % 6, so user 14 goes to host 2 and user 0 to host
					// 0.
					String url = "http://pdkact" + user_id%6
							+ ".cardgame.example:7017/game/interface/uphead?uid=" + user_id;
					
					Log.v("上传头像地址",url);
					HttpPostThread httpPostThread = new HttpPostThread(url, bytes, uploadByteHandler, null);
					httpPostThread.startThread();
				}
	
    /**
     * Opens the image picker and asks it to crop to a 1:1 square of 120 by 120 pixels and return
     * the bitmap in the result extras.
     */
    public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);// 输出图片大小
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", true);
		return intent;
	}
     protected void doCropPhoto(File f) {
		try {
			// 启动裁剪这个照片
			final Intent intent =getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
		}
	}
        public static Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", true);
		return intent;
	}      
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setContentView(R.layout.activity_get_player_icon);
		}

	}
	/**
	 * The trailing separator keeps a sibling such as files2 from passing the prefix test for
	 * files; an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File f)
	{
		try
		{
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	void finishMyself(){
		
		Log.v(TAG,"finishMyself");
		
		finish();
		
	}

}
