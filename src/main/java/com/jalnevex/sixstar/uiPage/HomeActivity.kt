/*
 * Hosts a navigation graph in nav_host_fragment with a bottom navigation bar and a toolbar.
 * handleNavigation inflates the graph, marks home, dashboard and profile as top-level destinations
 * and binds both bars to the same NavController.
 */
package com.jalnevex.sixstar.uiPage

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalnevex.sixstar.R

class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home)
        handleNavigation()
    }

    private fun handleNavigation() {
        val navController = findNavController(R.id.nav_host_fragment)
        val navInflater = navController.navInflater
        // The graph is set in code and must be in place before the bars are bound, so the
        // controller has destinations to report.
        val navGraph = navInflater.inflate(R.navigation.mobile_navigation)
        navController.graph = navGraph
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // On these three destinations the toolbar shows no up arrow; others show one.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_home,
                R.id.navigation_dashboard,
                R.id.navigation_profile
            )
        )
        // The toolbar is linked before it becomes the action bar: holding a title by then, it keeps
        // the destination labels instead of the activity title.
        findViewById<Toolbar>(R.id.toolbar_home).setupWithNavController(navController, appBarConfiguration)
        setSupportActionBar(
            findViewById(R.id.toolbar_home))
        // Tapping an item navigates to the matching destination, and the selected item follows
        // navigation changes.
        navView.setupWithNavController(navController)
    }
}
