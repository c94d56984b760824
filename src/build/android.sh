#!/usr/bin/env bash
# What Android's build tools would do, for Maven: puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar into target/classes, makes R for the app and each
# library with Debian's aapt, and tells Robolectric where the resources and manifest are.
# It also makes the portal stand-in's certificate and the hosts file that the tests resolve it by.
set -euo pipefail
storepass=$1
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/r $t/classes $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $t/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="..."/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/r -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.ixnobex.app
END
echo "127.0.0.1 app-portal.example localhost" > $t/hosts
[ -f $t/portal.p12 ] || keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=app-portal.example -ext SAN=dns:app-portal.example -storetype PKCS12 \
    -keystore $t/portal.p12 -storepass "$storepass" -keypass "$storepass"
