#!/bin/bash
# Called by pom.xml before compiling: unpacks the AARs that maven-dependency-plugin copied to
# target/aar (classes into target/classes, res/ for aapt), makes R.java and target/resources.ap_
# with Debian's aapt, and points Robolectric at that resource package.
set -e
t=target
res=""
mkdir -p $t/classes $t/r $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
	d=${a%.aar}
	rm -rf $d && mkdir $d
	(cd $d && jar xf ../$(basename $a))
	if [ -f $d/classes.jar ]; then
		(cd $t/classes && jar xf ../aar/$(basename $d)/classes.jar)
	fi
	if [ -d $d/res ]; then
		# Debian's aapt rejects <id name="..."/> in values files
		find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res="$res -S $d/res"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
	--extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
