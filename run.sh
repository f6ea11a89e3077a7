#!/usr/bin/env bash
# Arrenca una classe del projecte (despres de `mvn -B package`): ./run.sh <classe> [arguments]
# Corre dins de target/proves, on deixa com a enllacos la configuracio de src/main/resources i stubs/,
# tambe a les rutes fixes de Windows que llegeixen els programes de proves (aqui son noms relatius).
# El fitxer de hosts de stubs/ apunta pre.hccc.example i localhost a aquesta maquina, i el magatzem de
# proves de stubs/ fa de trust store (i de key store del servidor de login de prova).
set -e
arrel=$(cd "$(dirname "$0")" && pwd)
conf=$arrel/src/main/resources
generacio="C:/hccc/containers/Eclipse/Galileo/projects/Hccc/Desktops/HcccVisorDesktop/source/main/resources/hccc"
mkdir -p "$arrel/target/proves/$generacio"
cd "$arrel/target/proves"
ln -sfn "$arrel/stubs" stubs
ln -sf "$conf/hccc/generacioSAML.properties" "$generacio/generacioSAML.properties"
for fitxer in hcclogin.properties \
	'C:\Hccc\containers\Eclipse\Galileo\projects\Hccc\Desktops\HcccVisorDesktop\binary\main\hcclogin.properties' \
	'C:\Users\usuari\Documents\Visor HCC\Visor hccc Local\hcclogin.properties'; do
	ln -sf "$conf/hcclogin.properties" "$fitxer"
done
magatzem=$arrel/stubs/hccc-prova.p12
exec java -Djdk.net.hosts.file="$arrel/stubs/hosts" \
	-Djavax.net.ssl.trustStore="$magatzem" -Djavax.net.ssl.trustStorePassword=hcccprova \
	-Djavax.net.ssl.keyStore="$magatzem" -Djavax.net.ssl.keyStorePassword=hcccprova \
	-cp "$arrel/target/classes:$arrel/target/lib/*" "$@"
