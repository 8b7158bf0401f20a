#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR that Maven lists but leaves off the class path,
# its classes into target/classes (test scope: target/test-classes), and makes R and the resource
# package that Robolectric reads with Debian's aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/aar target/generated-sources/r target/test-classes/com/android/tools
res=(-S src/main/res) pkgs=() n=0
for scope in main test; do
    out=target/classes; [ $scope = test ] && out=target/test-classes
    for aar in $(tr : ' ' < target/aars-$scope.txt); do
        d=target/aar/$((n++))
        unzip -qo "$aar" -d $d
        [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
        if [ $scope = main ] && [ -d $d/res ]; then
            res+=(-S $d/res)
            pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=net.talterio.apkbucketlite
END
