// Stand-in for the app updater library's configuration, which no registry here serves: it carries
// what the app sets.
package com.azhon.appupdate.config

class UpdateConfiguration {
    var forcedUpgrade = false
}
