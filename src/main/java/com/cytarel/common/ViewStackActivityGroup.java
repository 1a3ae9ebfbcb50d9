/*
 * Activity group that shows one child view at a time from a stack. replaceView pushes a view and
 * shows it, and popView drops the top view and shows the one beneath. When only one view is left,
 * popView finishes the group instead. Child activity starts are routed through this group, and a
 * child result with code 1 is stored in a static bundle.
 */
package com.cytarel.common;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class ViewStackActivityGroup extends ActivityGroup{
	/**
	 * Static and shared by all groups. It holds the extras of the last result that came back with
	 * code 1.
	 */
	private static Bundle resultExtras;
	private ArrayList<View> viewStack;
	public ViewStackActivityGroup parent;

	/**
	 * A stack of one view or none finishes the group rather than leaving the screen empty. For
	 * example, size 3 removes index 2 and shows index 1.
	 */
	public void popView() { 
		if (viewStack.size() > 1) { 
			viewStack.remove(viewStack.size() - 1); 
			setContentView(viewStack.get(viewStack.size() - 1)); 
		} else {
			finish();
		}
	} 
	
	//代理子Activity起动时的执行操作,请看startActivityForResult()   
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {   
           startActivityForResult(intent, requestCode);   
    }   
    //当子Activity销毁时的执行操作   
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)    
    {   
           super.onActivityResult(requestCode, resultCode, data);   
           // Any result code other than 1 finishes the group. Code 1 keeps it open and stores the
           // extras, which requires data to be non-null.
           if(resultCode !=1){
                 //结束当前Activity     
                 this.finish();   
           }else{   
                 //接受子Activity返回的参数   
              resultExtras = data.getExtras();
           }   
    }  
  
    @Override
    public void onBackPressed() {
		 // Back is handed to the parent group's stack, so parent must be set before back can be
		 // pressed.
		 parent.popView();
    }
    
	public void replaceView(View view) { 
		viewStack.add(view);
		setContentView(view); 
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// The stack exists only after onCreate, so replaceView and popView must not run earlier.
		viewStack = new ArrayList<View>();
	}

}
