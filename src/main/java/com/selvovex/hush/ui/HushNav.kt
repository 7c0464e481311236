/*
 * The app's single screen: the home screen, with HomeViewModel from the activity's Hilt factory.
 */
package com.selvovex.hush.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvovex.hush.ui.home.HomeScreen
import com.selvovex.hush.ui.home.HomeViewModel

@Composable
fun HushNav() {
    HomeScreen(viewModel<HomeViewModel>())
}
