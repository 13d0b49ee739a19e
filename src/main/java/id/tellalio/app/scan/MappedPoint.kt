package id.tellalio.app.scan

/** A point in PreviewView pixels after FILL_CENTER mapping (RetailScanRegionMapper.centerCrop). */
data class MappedPoint(val x: Float, val y: Float)
