/*
 * Shows a grid of favorite contact slots: twelve on screens that are not small, nine on small
 * ones. From each slot a contact can be called, transferred to, edited or removed. Each slot
 * ImageView is tied to an index from 0 to 11 by MapToViewId and ViewIdToObj, and that index keys
 * the shared HashMap from SharedSettings.Instance().FavoritesList(); a missing key or a null value
 * means the slot is empty. Tapping an empty slot opens the contact picker, and onActivityResult
 * reads the picked contact's phone numbers and SIP addresses, then fills the slot directly or
 * through ShowFavoritesDialog. Tapping a filled slot dials through MakeCall and the bound
 * BackgroundEngine, which onStart binds and onStop unbinds after saving favorites. The fields
 * mFavorite and mInfo carry the chosen slot and its ImageInfo from the click or context menu to
 * the later result or dialog callback, so they must be set before either runs.
 */
package co.jalrizo.corelib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fragment that also acts as the click listener for every slot ImageView; onClick finds the slot
 * from the view id, so one listener serves all slots.
 */
public class Favorites extends Fragment implements View.OnClickListener  {
	
	private static final String FAVORITES_TAG = "Favorites";
	/**
	 * Request code for the contact edit screen started from the context menu; onActivityResult
	 * does not branch on request codes, so this result goes through the same handling as a picker
	 * result.
	 */
	static final int EDIT_CONTACT = 3013;
	/**
	 * Request code for the contact picker started from onClick.
	 */
	private static int CONTACT_PICKER_RESULT = 98;
	/**
	 * Number of the last tapped favorite; static, so it outlives this fragment instance and is
	 * also passed to FavoriteListActivity from onResume.
	 */
	public static String mNum;
	/**
	 * Tap guard shared by all instances: set true on a tap and reset by mHandler 3000 ms later,
	 * and taps are ignored while it is true.
	 */
	public static boolean callprogress;
	/**
	 * Slot index of the last slot acted on, read later by onActivityResult and the number dialog
	 * to know which slot to fill.
	 */
	private   Integer mFavorite;
	/**
	 * Contact entry being built or edited, completed by the number dialog's item click.
	 */
	private   ImageInfo mInfo;
	/**
	 * Call type label sent with mNum to FavoriteListActivity; onClick sets it to "Call".
	 */
	public static String mCallType;
	/**
	 * When true, onResume opens FavoriteListActivity after a delay; the posted runnable clears it.
	 */
	public static boolean mRetrieve;
	/**
	 * Number list and dialog built by ShowFavoritesDialog; the list's click listener dismisses the
	 * dialog through these fields.
	 */
	private ListView modeList;
	private Dialog dlg;
	/**
	 * Records whether bindService succeeded, so onStop only unbinds a binding that exists.
	 */
	boolean mBound = false;
	/**
	 * Handler tied to the looper of the thread that constructs the fragment; it runs the delayed
	 * reset of callprogress.
	 */
	private final Handler mHandler = new Handler();
	

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager adds the returned view to the
      // container.
      View view = inflater.inflate(R.layout.favorites, container, false);
      // Lets the fragment take part in the options menu, which the receiver and service connection
      // rebuild with invalidateOptionsMenu.
      setHasOptionsMenu(true);
      return view;
    }
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every slot starts with the add placeholder; onResume later swaps in photos and labels
		// for filled slots. Any exception, such as a missing view, ends setup with no message.
		try {
			View v= getView();
			v.setBackgroundColor(Color.WHITE);
			ImageView im1 = (ImageView)getView().findViewById(R.id.contacts_photo1);
			im1.setImageResource(R.drawable.favorite_add1);
			ImageView im2 = (ImageView)getView().findViewById(R.id.contacts_photo2);
			im2.setImageResource(R.drawable.favorite_add1);
			ImageView im3 = (ImageView)getView().findViewById(R.id.contacts_photo3);
			im3.setImageResource(R.drawable.favorite_add1);
			ImageView im4 = (ImageView)getView().findViewById(R.id.contacts_photo4);
			im4.setImageResource(R.drawable.favorite_add1);
			ImageView im5 = (ImageView)getView().findViewById(R.id.contacts_photo5);
			im5.setImageResource(R.drawable.favorite_add1);
			ImageView im6 = (ImageView)getView().findViewById(R.id.contacts_photo6);
			im6.setImageResource(R.drawable.favorite_add1);
			ImageView im7 = (ImageView)getView().findViewById(R.id.contacts_photo7);
			im7.setImageResource(R.drawable.favorite_add1);
			ImageView im8 = (ImageView)getView().findViewById(R.id.contacts_photo8);
			im8.setImageResource(R.drawable.favorite_add1);
			ImageView im9 = (ImageView)getView().findViewById(R.id.contacts_photo9);
			im9.setImageResource(R.drawable.favorite_add1);
			im1.setOnClickListener(this);
			im2.setOnClickListener(this);
			im3.setOnClickListener(this);
			im4.setOnClickListener(this);
			im5.setOnClickListener(this);
			im6.setOnClickListener(this);
			im7.setOnClickListener(this);
			im8.setOnClickListener(this);
			im9.setOnClickListener(this);
			registerForContextMenu(im1);
			registerForContextMenu(im2);
			registerForContextMenu(im3);
			registerForContextMenu(im4);
			registerForContextMenu(im5);
			registerForContextMenu(im6);
			registerForContextMenu(im7);
			registerForContextMenu(im8);
			registerForContextMenu(im9);
			// Slots 10 to 12 are wired up only when the screen is not small, so small layouts use
			// just nine slots.
			int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if(screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL) {
				ImageView im10 = (ImageView)getView().findViewById(R.id.contacts_photo10);
				im10.setImageResource(R.drawable.favorite_add1);
				ImageView im11 = (ImageView)getView().findViewById(R.id.contacts_photo11);
				im11.setImageResource(R.drawable.favorite_add1);
				ImageView im12 = (ImageView)getView().findViewById(R.id.contacts_photo12);
				im12.setImageResource(R.drawable.favorite_add1);
				im10.setOnClickListener(this);
				im11.setOnClickListener(this);
				im12.setOnClickListener(this);
				registerForContextMenu(im10);
				registerForContextMenu(im11);
				registerForContextMenu(im12);
			}
			im1.setOnClickListener(this);
			im2.setOnClickListener(this);
			im3.setOnClickListener(this);
			im4.setOnClickListener(this);
			im5.setOnClickListener(this);
			im6.setOnClickListener(this);
			im7.setOnClickListener(this);
			im8.setOnClickListener(this);
			im9.setOnClickListener(this);
			registerForContextMenu(im1);
			registerForContextMenu(im2);
			registerForContextMenu(im3);
			registerForContextMenu(im4);
			registerForContextMenu(im5);
			registerForContextMenu(im6);
			registerForContextMenu(im7);
			registerForContextMenu(im8);
			registerForContextMenu(im9);
		} catch (Exception e) {}			
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu depends on whether any call is shown: during a call, a filled slot offers call
		// (id 0) and transfer (id 1); otherwise edit favorite (0), remove favorite (1) and edit
		// contact (2). onContextItemSelected reads these ids under the same test.
		if(mService.callLevelControl().CallDisplayList().size() > 0) {
			Integer mFavorite = ViewIdToObj(v.getId());
			HashMap<Integer,ImageInfo> favorites = SharedSettings.Instance().FavoritesList();
			ImageInfo info = favorites.get(mFavorite);
			if(info != null) {
				String displayname = info.displayName;
				String calltext = this.getResources().getString(R.string.calltype) + "    " + displayname;
				String transfertext = this.getResources().getString(R.string.transfertype) + "    " + displayname;
				menu.add(0, 0, 0, calltext);
				menu.add(0, 1, 0, transfertext);
			}
		} else {
			String editfavoritetext = getResources().getString(R.string.editfavorite);
			String removefavoritetext = getResources().getString(R.string.removefavorite);
			String editcontact = getResources().getString(R.string.editcontact); 
			menu.add(0, 0, 0, editfavoritetext);
			menu.add(0, 1, 0, removefavoritetext);
			menu.add(0, 2, 0, editcontact);
		}
	}

	@SuppressLint("InflateParams") 
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		try {
			SharedSettings settings = SharedSettings.Instance();
			// The call-list test is repeated here so that item ids are read with the same meaning
			// they had when the menu was built.
			if(mService.callLevelControl().CallDisplayList().size() > 0) {
				Integer mPhoto = -1;
				// The menu info must be an ImageViewContextMenuInfo carrying the pressed view; any
				// other menu info type throws, and the catch hands the item to the superclass.
				ImageView fav = (ImageView)((ImageViewWithContextMenuInfo.ImageViewContextMenuInfo)menuItem.getMenuInfo()).targetView;
				mPhoto = fav.getId();
				Integer mFavorite = ViewIdToObj(mPhoto);
				HashMap<Integer,ImageInfo> favorites = settings.FavoritesList();
				ImageInfo info = favorites.get(mFavorite);
				if(info != null) {
					MakeCall call = new MakeCall();
					switch (menuItem.getItemId()) { 
						case 0: 
							// Items 0 and 1 make the same DialNumber call and differ only in
							// settings.transferring, which is false for a plain call and true for
							// a transfer.
							settings.transferring = false;
							// contactId is kept as a string and parsed here; a non-numeric value
							// throws and falls to the catch.
							call.DialNumber(info.displayName,info.callType,Integer.parseInt(info.contactId),mNum,mService,getActivity());
							return true;
						case 1: 
							settings.transferring = true;
							call.DialNumber(info.displayName,info.callType,Integer.parseInt(info.contactId),mNum,mService,getActivity());
							return true;
					}
				}	
			} else {
				int popUpId;
				switch (menuItem.getItemId()) { 
					case 0: 
						ImageViewWithContextMenuInfo fav0 = (ImageViewWithContextMenuInfo)((ImageViewWithContextMenuInfo.ImageViewContextMenuInfo)menuItem.getMenuInfo()).targetView;
						popUpId = fav0.getId();
						Integer favoriteKey = ViewIdToObj(popUpId);
						HashMap<Integer,ImageInfo> favorites0 = settings.FavoritesList();
						ImageInfo info = favorites0.get(favoriteKey);				
						// A cleared slot keeps its key with a null value, so both containsKey and
						// the null check are needed before editing; either case returns with
						// nothing changed.
						if(favorites0.containsKey(favoriteKey)) {
							if((favorites0.get(favoriteKey) == null ) || (info == null)) {
								return true;
							}
							ArrayList<String> Numbers = new ArrayList<String>();
							ArrayList<String> NumberTypes = new ArrayList<String>();
							String number;
							// All phone numbers of the stored contact are read again. displayName
							// is overwritten from each row, so the last row's name wins, and
							// because info is the object held in the map, the stored name changes
							// even if no number is chosen.
							Cursor c = getActivity().getContentResolver().query(
									Phone.CONTENT_URI, 
									null, 
									Phone.CONTACT_ID+" = ?", 
									new String[]{info.contactId},
									null);
					        while (c.moveToNext()) {
					        	number = c.getString(c.getColumnIndex(Phone.NUMBER)); 
					            info.displayName = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
					            int numbertype = c.getInt(c.getColumnIndex(Phone.TYPE));
					            Numbers.add(number);
					            NumberTypes.add(PhoneType.PhoneTypeAsString(numbertype,getActivity()));
					        }
					        c.close();
							// SIP addresses are fetched from the generic Data table filtered by
							// the SipAddress MIME type and listed with the type label "sipuri".
							Cursor sipAddress = getActivity().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
							    null,
							    ContactsContract.Data.CONTACT_ID + " = ? AND "
							    + ContactsContract.Data.MIMETYPE + " = ?",
							    new String[]{String.valueOf(info.contactId),
							    ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE},
							    null);
					        while (sipAddress.moveToNext()) {
					        	number = sipAddress.getString(sipAddress.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
					        	Numbers.add(number);
					            NumberTypes.add("sipuri");
					        }
					        sipAddress.close();
							// Slot and entry are saved in fields before the dialog opens, because
							// its item listener runs later and updates whatever these fields hold.
							mFavorite = ViewIdToObj(popUpId);
							mInfo = info;
							ShowFavoritesDialog(Numbers,NumberTypes);
						}
						return true;
					case 1: 
						ImageViewWithContextMenuInfo fav1 = (ImageViewWithContextMenuInfo)((ImageViewWithContextMenuInfo.ImageViewContextMenuInfo)menuItem.getMenuInfo()).targetView;
						int popUpId1 = fav1.getId();
						mFavorite = ViewIdToObj(popUpId1);
						HashMap<Integer,ImageInfo> favorites1 = settings.FavoritesList();
						ImageInfo info1 = favorites1.get(mFavorite);				
						if(favorites1.containsKey(mFavorite)) {
							if((favorites1.get(mFavorite) == null) || (info1 == null)) {
								return true;
							}
							// Removal resets the slot to the add placeholder and clears its two
							// labels.
							fav1.setImageResource(R.drawable.favorite_add1);
							fav1.setScaleType(ImageView.ScaleType.FIT_XY);
							ViewGroup vg = (ViewGroup) fav1.getParent();
							// In the slot's parent, child 1 is taken as the call type label and
							// child 2 as the display name; other children are skipped. The same
							// layout order is assumed wherever labels are set.
							for (int i = 0; i < vg.getChildCount(); i++) {
								View v = vg.getChildAt(i);
								if (v instanceof TextView) {
									if(i == 1) {
										TextView CallType = (TextView)v;
										CallType.setText("");
									} else {
										if(i == 2) {
											TextView DisplayName = (TextView)v;
											DisplayName.setText("");
										}
									}
								}
							}
							// The key is kept with a null value instead of removed, so onClick
							// still finds the key and opens the picker, and onResume skips the
							// slot.
							favorites1.put(mFavorite, null);
						}
						return true;
					case 2:
						// Opens the system contact editor for the stored contact id, appended to
						// the contacts URI as a path segment.
						Intent intent = new Intent(Intent.ACTION_EDIT, Contacts.CONTENT_URI);
						ImageViewWithContextMenuInfo fav2 = (ImageViewWithContextMenuInfo)((ImageViewWithContextMenuInfo.ImageViewContextMenuInfo)menuItem.getMenuInfo()).targetView;
						int popUpId2 = fav2.getId();
						mFavorite = ViewIdToObj(popUpId2);
						HashMap<Integer,ImageInfo> favorites2 = settings.FavoritesList();
						if(favorites2.containsKey(mFavorite)) {
							if((favorites2.get(mFavorite) == null)) {
								return true;
							}
							ImageInfo info2 = favorites2.get(mFavorite);
							if(info2 != null) {
								intent.setData(Uri.withAppendedPath(Contacts.CONTENT_URI, info2.contactId));
								startActivityForResult(intent, EDIT_CONTACT);
							}
						}
						return true;
				}
			}
			// Ids not handled above, such as those from an empty slot during a call, go to the
			// superclass; thrown exceptions take the same path.
			return super.onContextItemSelected(menuItem); 
		} catch (Exception e) {
			return super.onContextItemSelected(menuItem);
		}
	}
	
	/**
	 * Inverse of ViewIdToObj for indexes 0 to 11; for example, 9 gives contacts_photo10. Any other
	 * index, such as 12 or -1, falls back to the first slot.
	 */
	public int MapToViewId(int favoriteIndex) {
		int mPhotoId;
		switch(favoriteIndex) {
			case 0: 
				mPhotoId = R.id.contacts_photo1;
				break;
			case 1: 
				mPhotoId = R.id.contacts_photo2;
				break;
			case 2: 
				mPhotoId = R.id.contacts_photo3;
				break;
			case 3: 
				mPhotoId = R.id.contacts_photo4;
				break;
			case 4: 
				mPhotoId = R.id.contacts_photo5;
				break;
			case 5: 
				mPhotoId = R.id.contacts_photo6;
				break;
			case 6: 
				mPhotoId = R.id.contacts_photo7;
				break;
			case 7: 
				mPhotoId = R.id.contacts_photo8;
				break;
			case 8: 
				mPhotoId = R.id.contacts_photo9;
				break;
			case 9: 
				mPhotoId = R.id.contacts_photo10;
				break;
			case 10: 
				mPhotoId = R.id.contacts_photo11;
				break;
			case 11: 
				mPhotoId = R.id.contacts_photo12;
				break;
			default:
				mPhotoId = R.id.contacts_photo1;
		}
		return mPhotoId;
	}
	
	/**
	 * Maps a slot view id to its index key; any unknown id gives 0, so a foreign view acts on the
	 * first slot. The boxed value works as a map key because HashMap compares keys with equals.
	 */
	public Integer ViewIdToObj(int id) {
		if (id == R.id.contacts_photo1) {
        	return new Integer(0);
        } else {
        	if (id == R.id.contacts_photo2) {
            	return new Integer(1);
            } else {
            	if (id == R.id.contacts_photo3) {
                	return new Integer(2);
                } else {
                	if (id == R.id.contacts_photo4) {
                    	return new Integer(3);
                    } else {
                    	if (id == R.id.contacts_photo5) {
                        	return new Integer(4);
                        } else {
                        	if (id == R.id.contacts_photo6) {
                            	return new Integer(5);
                            } else {
                            	if (id == R.id.contacts_photo7) {
                                	return new Integer(6);
                                } else {
                                	if (id == R.id.contacts_photo8) {
                                    	return new Integer(7);
                                    } else {
                                    	if (id == R.id.contacts_photo9) {
                                        	return new Integer(8);
                                        } else {
                                        	if (id == R.id.contacts_photo10) {
                                            	return new Integer(9);
                                            } else {
                                            	if (id == R.id.contacts_photo11) {
                                                	return new Integer(10);
                                                } else {
                                                	if (id == R.id.contacts_photo12) {
                                                    	return new Integer(11);
                                                    } else {
                                                    	return new Integer(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Bind to Service
		Intent intent = new Intent(getActivity(), BackgroundEngine.class);
		// Binding through the application context keeps the binding apart from any single activity
		// instance. BIND_AUTO_CREATE starts the service if needed, and mBound records only whether
		// the bind request was accepted, before onServiceConnected runs.
		mBound = getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		
		//Register Call Receivers
		IntentFilter mIntentFilter = new IntentFilter();
		// The action is the package name joined directly to "END_CALL" with no separator, so any
		// sender must build the identical string.
		mIntentFilter.addAction(getContext().getPackageName() + "END_CALL");
		// Registered on the activity and removed in onStop, so end-of-call broadcasts arrive only
		// while the fragment is started.
		getActivity().registerReceiver(mEndCallReceiver, mIntentFilter);
	}

	/**
	 * Favorites are saved before unbinding, while mService is still set. The binding made in
	 * onStart is undone and the receiver unregistered even when the service never connected.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// If the receiver was never registered, unregisterReceiver throws and the catch ends
		// onStop without a message.
		try {
			if(mService != null)
				mService.SaveFavorites();
			
			if(mBound) {			
				getActivity().getApplicationContext().unbindService(mConnection);
				mBound = false;
			}
			
			getActivity().unregisterReceiver(mEndCallReceiver);
		} catch(Exception e ) {}
	}
	
	@Override
    public void onResume() {
         super.onResume();
         Log.v(FAVORITES_TAG," Favorites onResume");
         try {
        	 // Refreshes every stored slot against the contacts provider, so contacts edited or
        	 // deleted elsewhere show correctly on return.
        	 HashMap<Integer,ImageInfo> favorites = SharedSettings.Instance().FavoritesList();
        	 Iterator<Integer> keySetIterator = favorites.keySet().iterator();
 	    	while(keySetIterator.hasNext()){
	    		// Writing a null for an existing key inside this loop only replaces a value and
	    		// does not change the map's structure, so the key iterator stays valid.
	    		Integer favoriteKey = keySetIterator.next();
	    		int imageViewId = MapToViewId(favoriteKey);
	    		ImageInfo info = favorites.get(favoriteKey);
		    	if(info != null) {
		    		ContentResolver cr = this.getActivity().getContentResolver();
		    		Cursor phoneCur = cr.query(
		    				Phone.CONTENT_URI, null,
		    				Phone.CONTACT_ID + " = ?",
		    				new String[] { info.contactId }, null);
		    		Cursor sipAddressCur = getActivity().getContentResolver().query(
		    				ContactsContract.Data.CONTENT_URI,
		    				null,
		    				ContactsContract.Data.CONTACT_ID + " = ? AND "+ ContactsContract.Data.MIMETYPE + " = ?",
		    				new String[]{String.valueOf(info.contactId),
		    				ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE},
		    				null);
		    		// A contact still counts while it has at least one phone number or SIP
		    		// address. For example, a deleted contact returns zero rows from both queries,
		    		// so its slot is set to null and shows the dark placeholder with empty labels.
		    		if (phoneCur.getCount()>0 || sipAddressCur.getCount()>0) {
		    			// The photo is looked up by the stored contact id; when it is null, the
		    			// plain favorite image is shown instead.
		    			Bitmap img = loadContactPhoto(getActivity().getContentResolver(), Integer.parseInt(info.contactId));
		    			ImageView fv = (ImageView)getView().findViewById(imageViewId);
		    			if(img != null) {
		    				fv.getDrawable().getBounds();
		    				fv.setImageBitmap(img);
		    				fv.setScaleType(ImageView.ScaleType.FIT_XY);
		    			} else {
		    				fv.getDrawable().getBounds();
		    				fv.setImageResource(R.drawable.favorite_add2);
		    				fv.setScaleType(ImageView.ScaleType.FIT_XY);
		    			}
		    			ViewGroup vg = (ViewGroup) fv.getParent();
		    			for (int c = 0; c < vg.getChildCount(); c++) {
		    				View v = vg.getChildAt(c);
		    				if (v instanceof TextView) {
		    					if(c == 1) {
		    						TextView CallType = (TextView)v;
		    						CallType.setText(info.callType);
		    					} else {
		    						if(c == 2) {
		    							TextView DisplayName = (TextView)v;
		    							DisplayName.setText(info.displayName);
		    						}
		    					}
		    				}
		    			}
		    		} else {
		    			favorites.put(favoriteKey, null);
		    			ImageView fv = (ImageView)getView().findViewById(imageViewId);
		    			fv.setImageResource(R.drawable.favorite_add2_dark);
		    			fv.setScaleType(ImageView.ScaleType.FIT_XY);
		    			ViewGroup vg = (ViewGroup) fv.getParent();
		    			for (int c = 0; c < vg.getChildCount(); c++) {
		    				View v = vg.getChildAt(c);
		    				if (v instanceof TextView) {
		    					if(c == 1) {
		    						TextView CallType = (TextView)v;
		    						CallType.setText("");
		    					} else {
		    						if(c == 2) {
		    							TextView DisplayName = (TextView)v;
		    							DisplayName.setText("");
		    						}
		    					}
		    				}
		    			}
		    		}
		    		// Both cursors are closed after each entry whichever branch ran.
		    		if(phoneCur != null) {
		    			phoneCur.close();
		    		}
		    		if(sipAddressCur != null) {
		    			sipAddressCur.close();
		    		}
		    	}
		     }
	    	// When mRetrieve is set, the favorite list screen opens after one second with the
	    	// saved number and call type. The flag is cleared only once that screen has been
	    	// started; if this fragment has left its activity by then, the next resume opens it.
	    	if(mRetrieve) {
				Handler handler1 = new Handler();
				handler1.postDelayed(new Runnable(){
				    @Override
				    public void run()
				    {
					    if(!isAdded())
					    	return;
					    Intent dialList = new Intent(getActivity(),FavoriteListActivity.class);
					    dialList.putExtra("number", mNum);
					    dialList.putExtra("calltype", mCallType);
						dialList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(dialList);
					    mRetrieve = false;
					    return;
				    }
				}, 1000);
			}
         } catch(Exception e) {}
	}

	//Broadcast Receiver for Calls
	private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
		// When a call ends and no calls remain on display, the options menu is rebuilt for the
		// idle state. If the service is not yet connected, the exception is caught and the
		// broadcast ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(mService.callLevelControl().CallDisplayList().size() == 0) {
					ActivityCompat.invalidateOptionsMenu(getActivity());
				}
			} catch(Exception e ) {}
		}
	};
	
	// Background Service Connection //
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,IBinder service) {
			// The cast to LocalBinder holds only for an in-process binding to BackgroundEngine;
			// getService yields the engine that the other methods use as mService.
			BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			// The menu is rebuilt once the service is available, since menu contents can depend on
			// its call state.
			ActivityCompat.invalidateOptionsMenu(getActivity());
			getActivity().invalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only mBound is cleared; mService keeps the last engine reference, and onStop then
			// skips unbindService.
			mBound = false;
		} 
	};
	/**
	 * Engine reached through the binding; null until onServiceConnected runs.
	 */
	private BackgroundEngine mService;
	
	@Override
	public void onClick(View v) {
		try {
			// The slot index is stored so that onActivityResult, which runs after the picker
			// returns, knows which slot to fill.
			mFavorite = ViewIdToObj(v.getId());
			SharedSettings appState = SharedSettings.Instance();
			Profile profile = appState.ActiveProfile();
			HashMap<Integer,ImageInfo> favorites = appState.FavoritesList();
			// An absent key or a null value both mean an empty slot, and either one opens the
			// contact picker.
			if(favorites.containsKey(mFavorite)) {
				if(favorites.get(mFavorite) == null ) {
					Intent contactPicker = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
					startActivityForResult(contactPicker, CONTACT_PICKER_RESULT);
					return;
				}
				if(profile != null) {
					// Debounce: taps at 0 ms and 1500 ms dial only once, while a tap at 3100 ms
					// dials again because the posted runnable has reset the flag.
					if(!Favorites.callprogress) {
						Favorites.callprogress = true;
					    mHandler.postDelayed(new Runnable() {	
							@Override
							public void run() {
								Log.v(FAVORITES_TAG,"call progress = false");
								Favorites.callprogress = false;
							}
					    } , 3000);
						ImageInfo info = favorites.get(mFavorite);
						mNum = info.number;
						mCallType = "Call";
						// During an active call the tap opens the call or transfer context menu
						// instead of dialing at once.
						if(mService.callLevelControl().CallDisplayList().size() > 0) {
							getActivity().openContextMenu(v);
						} else {
							// An empty stored number returns without dialing, though the 3000 ms
							// tap guard stays set.
							if(mNum.length() == 0 ) {
								return;
							}
							MakeCall call = new MakeCall();
							call.DialNumber(info.displayName,info.callType,Integer.parseInt(info.contactId),mNum,mService,getActivity());
						}
					}
				} else {
					// A null active profile means no usable account, so the tap shows this message
					// and does not dial.
					String message = "SIP Account required to make calls. Please ensure you have at least one active SIP account";
					Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				Intent contactPicker = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
				startActivityForResult(contactPicker, CONTACT_PICKER_RESULT);
			}
		} catch (Exception e) { }
	}


	 /**
     * Load the contact photo with the given ID. Returns null if the contact photo
     * could not be loaded.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long  id) {
        // The contact id is appended to the contacts URI. A contact without a photo gives a null
        // stream, an undecodable stream gives a null bitmap, and any exception also returns null.
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        try {
	        InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
	        if (input == null) {
	            return null;
	        }
	        Bitmap photo = BitmapFactory.decodeStream(input);
	        input.close();
	        return photo;
        } catch(Exception e) {
        	return null;
        }
    }

	@SuppressLint("InflateParams") 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked; a cancelled pick usually returns null data
        // and ends at the first return.
        HashMap<Integer,ImageInfo> favorites;
        Cursor contactCursor = null;
		try {
        	favorites = SharedSettings.Instance().FavoritesList();
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            String id;
            int contactId;
			contactId = -1;
        	// Only the _id column is read from the picked contact; it supplies both the int id for
        	// the photo and the string id for the queries.
        	String lid = "_id";
	        try {
	            contactCursor = getActivity().getContentResolver().query(uri, new String[]{lid},null, null, null);
	            if (contactCursor != null && contactCursor.moveToFirst()) {
	            	contactId = contactCursor.getInt(0);
	    	        id       = contactCursor.getString(0);
                    String cNumber;
                    ArrayList<String> Numbers = new ArrayList<String>();
                    ArrayList<String> NumberTypes = new ArrayList<String>();
                    ImageInfo info = new ImageInfo();
                    Bitmap img = loadContactPhoto(getActivity().getContentResolver(), contactId);
                    // The target slot comes from mFavorite, set by the click that opened the
                    // picker.
                    int imageViewId = MapToViewId(mFavorite);
                    ImageView fv = (ImageView)getView().findViewById(imageViewId);
                    Cursor c =  getActivity().getContentResolver().query(
                    		Phone.CONTENT_URI,
			    		    null,
			    		    Phone.CONTACT_ID + " = ?",
			    		    new String[] { id }, 
			    		    null);
			        // Each phone row and then each SIP row overwrites displayName, so the last row
			        // read supplies the name.
			        while (c.moveToNext()) {
			        	cNumber = c.getString(c.getColumnIndex(Phone.NUMBER));
			        	info.displayName = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
			            int numbertype = c.getInt(c.getColumnIndex(Phone.TYPE));
			            Numbers.add(cNumber);
			            NumberTypes.add(PhoneType.PhoneTypeAsString(numbertype,getActivity()));
			        }
			        c.close();
					Cursor sipAddress = getActivity().getContentResolver().query(
				    		ContactsContract.Data.CONTENT_URI,
				    		null,
				    		ContactsContract.Data.CONTACT_ID + " = ? AND "
				    				+ ContactsContract.Data.MIMETYPE + " = ?",
				    		new String[]{String.valueOf(id),
				    		ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE},
				    		null);
			        while (sipAddress.moveToNext()) {
	                    cNumber = sipAddress.getString(sipAddress.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
	                    info.displayName = sipAddress.getString(sipAddress.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
	                    Numbers.add(cNumber);
	                    NumberTypes.add("sipuri:");
			        }
			        sipAddress.close();
			        // Three outcomes: no numbers shows a message, one number is stored at once,
			        // and several open the dialog, which stores the entry when a row is chosen.
			        // For example, a contact with one mobile number and one SIP address gives two
			        // entries and opens the dialog.
			        if(Numbers.size() > 0) {
			        	info.contactId = id;
			        	mInfo = info;
				        if(Numbers.size() > 1) {
							ShowFavoritesDialog(Numbers,NumberTypes);
				        } else {
				        	info.contactId = id;
				        	info.number = Numbers.get(0);
				        	info.callType = NumberTypes.get(0);
			    			ViewGroup vg = (ViewGroup) fv.getParent();
			    			for (int x = 0; x < vg.getChildCount(); x++) {
			    				View v = vg.getChildAt(x);
			    				if (v instanceof TextView) {
			    					if(x == 1) {
			    						TextView CallType = (TextView)v;
			    						CallType.setText(info.callType);
			    					} else {
			    						if(x == 2) {
			    							TextView DisplayName = (TextView)v;
			    							DisplayName.setText(info.displayName);
			    						}
			    					}
			    				}
			    			}
			    			favorites.put(mFavorite, info);
				        }
				        // The photo or placeholder is set straight away, even in the dialog case,
				        // while the map entry is written only for a single number or after a
				        // dialog choice.
				        if(img != null) {
		    				fv.setImageBitmap(img);
		    				fv.setScaleType(ImageView.ScaleType.FIT_XY);
		    			} else {
		    				fv.setImageResource(R.drawable.favorite_add2);
		    				fv.setScaleType(ImageView.ScaleType.FIT_XY);
		    			}
			        } else {
		    			String toastmess = "Contact has no numbers";
		    			Toast toast = Toast.makeText(getActivity(), toastmess, Toast.LENGTH_SHORT);
		    			toast.setGravity(Gravity.CENTER, 0, 0);
		    			toast.show();
			        }
	            }
	        } finally {
	            // The finally block closes the id cursor on every path, including errors; the
	            // outer catch then drops the exception.
	            if (contactCursor != null) {
	                contactCursor.close();
	            }
	        }
		} catch (Exception e) {}
	}
	
	/**
	 * Returns a new ARGB_8888 copy of the same size with corners rounded by 4 pixels. A rounded
	 * rectangle is drawn as a mask, and SRC_IN then keeps only the source pixels that fall inside
	 * it.
	 */
	public static Bitmap getRoundedCornerImage(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// Only the mask's alpha matters for SRC_IN, so this opaque color just fixes the mask's
		// full coverage.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 4;
		paint.setAntiAlias(true);
		// The canvas is cleared to fully transparent so the areas cut from the corners stay
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}  
	
	/**
	 * Lists numbers with their type labels; the two lists must match by index. The caller must set
	 * mFavorite and mInfo first, because the item listener writes the chosen number into mInfo and
	 * stores it under mFavorite.
	 */
	public void ShowFavoritesDialog(ArrayList<String> Numbers,
			ArrayList<String> NumberTypes) {
		dlg = new Dialog(getActivity());
		dlg.setTitle("Select Number");
		modeList = new ListView(getActivity());
		FavoriteAdapter listadapter = new FavoriteAdapter(Numbers,NumberTypes);
		modeList.setAdapter(listadapter);
		modeList.setSelector(android.R.color.transparent);
		modeList.setDivider(null);
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<Integer,ImageInfo> favorites = SharedSettings.Instance().FavoritesList();
				TextView number = (TextView) view.findViewById(R.id.phone_sip_number);
				TextView profileName = (TextView) view.findViewById(R.id.phone_type);
				int imageViewId = MapToViewId(mFavorite);
				ImageView fv = (ImageView)getView().findViewById(imageViewId);
				// Number and type are read back from the clicked row's TextViews, which
				// FavoriteAdapter.getView filled from the same lists.
				mInfo.number = number.getText().toString();
				mInfo.callType = profileName.getText().toString();
				ViewGroup vg = (ViewGroup) fv.getParent();
				for (int x = 0; x < vg.getChildCount(); x++) {
					View v = vg.getChildAt(x);
					if (v instanceof TextView) {
						if(x == 1) {
							TextView CallType = (TextView)v;
							CallType.setText(mInfo.callType);
						} else {
							if(x == 2) {
								TextView DisplayName = (TextView)v;
								DisplayName.setText(mInfo.displayName);
							}
						}
					}
				}
				// Storing mInfo completes the slot; onClick can then dial it and onResume
				// refreshes it.
				favorites.put(mFavorite, mInfo);
				modeList.invalidateViews();
				dlg.dismiss();
			}
		});
		dlg.setContentView(modeList);
		dlg.show();
	}
	
    /**
     * Adapter for the number dialog. Numbers is passed to the superclass and so sets the row
     * count, and each row shows the entry at the same position in both lists.
     */
    class FavoriteAdapter extends ArrayAdapter<String> {
    	private ArrayList<String> mNumbers;
    	private ArrayList<String> mTypes;

    	FavoriteAdapter(ArrayList<String> Numbers,ArrayList<String> Types) {
    		super(getActivity(), R.layout.diallist_row, Numbers);
    		mNumbers = Numbers;
    		mTypes =  Types;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater inflater=getActivity().getLayoutInflater();
    		View row=null;
    		// Each call inflates a new diallist_row and sets its type and number labels from the
    		// given position.
    		row=inflater.inflate(R.layout.diallist_row, parent, false);
    		TextView CallType = (TextView)row.findViewById(R.id.phone_type);
    		TextView PhoneSip = (TextView)row.findViewById(R.id.phone_sip_number);
    		String phone = mNumbers.get(position).toString();
    		String type = mTypes.get(position).toString();
    		Log.v(FAVORITES_TAG," type" + type + "number" + phone);
    		CallType.setText(type);
    		PhoneSip.setText(phone);
    		return(row);
    	}
    }
}
