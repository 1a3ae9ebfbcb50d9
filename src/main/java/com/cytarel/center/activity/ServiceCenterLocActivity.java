/*
 * An empty activity; all its behaviour comes from BaseFragmentActivity.
 */
package com.cytarel.center.activity;

import com.cytarel.common.BaseFragmentActivity;

public class ServiceCenterLocActivity extends BaseFragmentActivity
{
}
