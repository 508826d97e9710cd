/*
 * Keeps the inherited clip rectangle sized to the transform's width and height, and applies a
 * transform directly instead of animating it while the view has no layout and zero size.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import androidx.core.view.ViewCompat;

import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;

import java.util.LinkedHashMap;

public class PSCGraphicWorldView extends PSCWorldView
{
	public PSCGraphicWorldView( Context pContext )
	{
		super( pContext );
	}

	@Override
	public PSCAnimatorEntry animateTransform( LinkedHashMap pTransform )
	{
		// Both must hold: a laid-out view or one with nonzero size still animates through the
		// clip-rect path.
		if( !ViewCompat.isLaidOut( this ) && (getWidth() + getHeight() == 0) )
		{
			setTransform( pTransform );
			return null;
		}

		return getClipRectAnimateTransform( pTransform );
	}

	@Override
	public void setTransform( LinkedHashMap pTransform )
	{
		super.setTransform( pTransform );

		if( pTransform != null && pTransform.containsKey( "width" ) && pTransform.containsKey( "height" ) )
			mClipRect.set( 0, 0, getTransformWidth(), getTransformHeight() );
	}
}
