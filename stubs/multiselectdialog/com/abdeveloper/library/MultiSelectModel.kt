// Stand-in for MultiSelectModel of the abdeveloper multi-select dialog (served by no registry): only
// the members the app calls. One row of MultiSelectDialog: the id reported back and the name shown.
package com.abdeveloper.library

class MultiSelectModel(val id: Int, val name: String)
